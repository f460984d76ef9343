package com.briroto.android.keyboard;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs one keyboard service the way Android runs it and prints what it does. Not a test;
 * the README gives the command, with these options:
 * service (FullKeyboard, QuickSend), package (the app that owns the field), field (text, number,
 * phone, datetime), action (go, next, send, search, none), keys (key codes, comma separated, an L
 * after a code for a long press), hardware (text typed on a physical keyboard) and link (the Briroto
 * app's answer to a creation screen that the keyboard opened).
 */
@RunWith( RobolectricTestRunner.class )
public class KeyboardExample
{
    @Test
    public void run() throws Exception
    {
        // The name is looked up in this package. An unknown name throws ClassNotFoundException,
        // and a class that is not a keyboard service throws ClassCastException.
        Class<? extends KeyboardServiceBase> service = Class.forName( KeyboardExample.class.getPackage().getName() + "."
                + System.getProperty( "service", "FullKeyboard" ) ).asSubclass( KeyboardServiceBase.class );
        String field = System.getProperty( "field", "text" );
        // Any other value, "text" included, gives a text field with sentence caps.
        int inputType = field.equals( "number" ) ? InputType.TYPE_CLASS_NUMBER
                      : field.equals( "phone" ) ? InputType.TYPE_CLASS_PHONE
                      : field.equals( "datetime" ) ? InputType.TYPE_CLASS_DATETIME
                      : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        String action = System.getProperty( "action", "none" );
        // An unknown action is treated as none.
        int imeOptions = action.equals( "go" ) ? EditorInfo.IME_ACTION_GO
                       : action.equals( "next" ) ? EditorInfo.IME_ACTION_NEXT
                       : action.equals( "send" ) ? EditorInfo.IME_ACTION_SEND
                       : action.equals( "search" ) ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_NONE;

        KeyboardHost host = new KeyboardHost( service, System.getProperty( "package", "com.example.notes" ), inputType, imeOptions );
        System.out.println( "keyboard: " + host.keyboardShown() );
        for ( Keyboard.Key key : host._service._inputView.getKeyboard().getKeys() )
        {
            if ( key.codes[0] == '\n' )
            {
                System.out.println( "enter key: " + ( key.label != null ? key.label : "icon " + host.iconName( key ) ) );
            }
        }
        // An empty keys value splits to one empty string, which is skipped. Codes are decimal:
        // "104,105,32" taps h, i and space, and "101L" long-presses e. Anything else makes
        // parseInt throw.
        for ( String key : System.getProperty( "keys", "" ).split( "," ) )
        {
            if ( key.endsWith( "L" ) )
            {
                host.longPress( Integer.parseInt( key.substring( 0, key.length() - 1 ) ) );
            }
            else if ( !key.isEmpty() )
            {
                host.press( Integer.parseInt( key ) );
            }
        }
        host.typeHardware( System.getProperty( "hardware", "" ) );

        String link = System.getProperty( "link" );
        if ( link != null )
        {
            host.answerCreation( link );
            // The link goes in only on a focus after the answer, 500 ms later. So the field is
            // refocused and the clock run past that.
            host.focus();
            host.runFor( Duration.ofSeconds( 1 ) );
        }

        for ( Intent intent : host.started() )
        {
            System.out.println( "started: " + intent + ", extras: " + intent.getExtras() );
        }
        System.out.println( "keyboard: " + host.keyboardShown() + ", shown: " + host._service.isInputViewShown() + ", switched back: " + host._switchBacks + ", picker shown: " + host._pickerShows );
        System.out.println( "field: " + host.text() + ", cursor: " + host._field.getSelectionStart() );
    }
}
