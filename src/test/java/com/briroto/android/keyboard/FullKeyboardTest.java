/*
 * Runs FullKeyboard against a real EditText through KeyboardHost and checks the resulting text,
 * the layout shown and the key icons and labels. It covers taps, shift and caps states,
 * auto-capitals, symbol pages, choice of layout by input class and enter action, hardware keys,
 * and hiding. Each tap or hardware key is followed by a looper run, so key events have reached the
 * field before any check.
 */
package com.briroto.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * FullKeyboard: typing, the symbols pages, the keyboard by field, hardware keys, and closing and
 * switching.
 */
@RunWith( RobolectricTestRunner.class )
public class FullKeyboardTest
{
    private KeyboardHost host( int inputType )
    {
        return new KeyboardHost( FullKeyboard.class, "com.example.notes", inputType, EditorInfo.IME_ACTION_NONE );
    }

    @Test
    public void typingCommitsLettersAndSeparatorsDeletesAndSendsEnter()
    {
        KeyboardHost host = host( InputType.TYPE_CLASS_TEXT );
        List<Integer> keysReachingField = new ArrayList<>();
        // add() returns true, so "&& false" records the code and still lets the field handle the
        // key.
        host._field.setOnKeyListener( ( view, keyCode, event ) -> keysReachingField.add( keyCode ) && false );

        // A delete on an empty field is harmless
        host.press( Keyboard.KEYCODE_DELETE, 'h', 'i', ',', ' ', 'y', 'o', 'u', Keyboard.KEYCODE_DELETE );
        host._service.swipeLeft();
        host.runFor( Duration.ZERO );
        assertEquals( "hi, y", host.text() );

        // Enter reaches the field as a KEYCODE_ENTER event rather than as committed text.
        host.press( '\n' );
        assertTrue( keysReachingField.contains( KeyEvent.KEYCODE_ENTER ) );
    }

    @Test
    public void shiftGivesOneCapitalThenCapsLockThenReleases()
    {
        KeyboardHost host = host( InputType.TYPE_CLASS_TEXT );
        // The same Key object is read after each step, since only its icon changes.
        Keyboard.Key shiftKey = host.key( Keyboard.KEYCODE_SHIFT );

        // One shift capitalises "A" only; "b" is lower case and the icon returns to plain shift.
        host.press( Keyboard.KEYCODE_SHIFT, 'a', 'b' );
        assertEquals( "sym_keyboard_shift", host.iconName( shiftKey ) );

        // Two shifts in a row lock caps, so "CD" is upper case; one more shift releases it and "e"
        // is lower case, giving "AbCDe".
        host.press( Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT );
        assertEquals( "sym_keyboard_caps", host.iconName( shiftKey ) );
        host.press( 'c', 'd', Keyboard.KEYCODE_SHIFT );
        assertEquals( "sym_keyboard_shift", host.iconName( shiftKey ) );
        host.press( 'e' );
        assertEquals( "AbCDe", host.text() );
    }

    @Test
    public void autoCapsShiftsAtSentenceStart()
    {
        // With sentence capitals, the first letter and the letter after ". " are shifted, giving
        // "Ok. No".
        KeyboardHost host = host( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
        host.press( 'o', 'k', '.', ' ', 'n', 'o' );
        assertEquals( "Ok. No", host.text() );
    }

    @Test
    public void modeKeySwitchesSymbolsAndShiftSwapsSymbolsPages()
    {
        KeyboardHost host = host( InputType.TYPE_CLASS_TEXT );
        host.press( Keyboard.KEYCODE_MODE_CHANGE, '1' );
        assertEquals( "symbols", host.keyboardShown() );
        host.press( Keyboard.KEYCODE_SHIFT );
        assertEquals( "symbols_shift", host.keyboardShown() );
        host.press( Keyboard.KEYCODE_SHIFT );
        assertEquals( "symbols", host.keyboardShown() );
        // Mode change from the shifted symbols page goes straight back to qwerty, and the "1"
        // typed on symbols stays.
        host.press( Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_MODE_CHANGE );
        assertEquals( "qwerty", host.keyboardShown() );
        assertEquals( "1", host.text() );
    }

    @Test
    public void fieldClassPicksKeyboardAndActionLabelsEnterKey()
    {
        KeyboardHost host = host( InputType.TYPE_CLASS_NUMBER );
        assertEquals( "symbols", host.keyboardShown() );

        // Phone and datetime open on symbols; text and TYPE_NULL open on qwerty.
        int[] classes = { InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME, InputType.TYPE_CLASS_TEXT, InputType.TYPE_NULL };
        String[] keyboards = { "symbols", "symbols", "qwerty", "qwerty" };
        for ( int i = 0; i < classes.length; i++ )
        {
            host._field.setInputType( classes[i] );
            host.focus();
            assertEquals( keyboards[i], host.keyboardShown() );
        }

        int[] actions = { EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEND,
                          EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE };
        // Done is not one of the named actions, so it falls back to the return icon.
        String[] enterKeys = { "Go", "Next", "Send", "sym_keyboard_search", "sym_keyboard_return" };
        host._field.setInputType( InputType.TYPE_CLASS_TEXT );
        for ( int i = 0; i < actions.length; i++ )
        {
            host._field.setImeOptions( actions[i] );
            host.focus();
            Keyboard.Key enterKey = host.key( '\n' );
            // The enter key has either a label or an icon, never both, since both are cleared
            // before one is set.
            assertEquals( enterKeys[i], enterKey.label != null ? enterKey.label.toString() : host.iconName( enterKey ) );
        }
    }

    @Test
    public void hardwareKeysTypeWithShiftBackClosesPopupFirstEnterIsLeftToApp()
    {
        KeyboardHost host = host( InputType.TYPE_CLASS_TEXT );
        // "H" and "!" need shift, which typeHardware wraps around those keys.
        host.typeHardware( "Hi!" );
        assertEquals( "Hi!", host.text() );

        assertTrue( host.longPress( 'e' ) );
        assertTrue( host.hardwareKey( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        // False here means back already closed the popup, while the keyboard itself stays shown.
        assertFalse( "popup still open", host._service._inputView.handleBack() );
        assertTrue( host._service.isInputViewShown() );

        // Hardware enter is not handled by the keyboard, so it goes on to the app.
        assertFalse( host.hardwareKey( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ) );
    }

    @Test
    public void doneAndSwipeDownHideLanguageKeyOpensPickerLongPressDoneDoesNothing()
    {
        KeyboardHost host = host( InputType.TYPE_CLASS_TEXT );
        int startedBefore = host.started().size();
        // The long press reports handled yet hides nothing and starts nothing, as the checks below
        // show.
        assertTrue( host.longPress( Keyboard.KEYCODE_DONE ) );
        host.press( LatinKeyboardView.KEYCODE_LANGUAGE_SWITCH );
        assertEquals( 1, host._pickerShows );
        assertTrue( host._service.isInputViewShown() );
        assertEquals( startedBefore, host.started().size() );

        host.press( Keyboard.KEYCODE_DONE );
        assertFalse( host._service.isInputViewShown() );
        // Reopened so the swipe down has something to hide.
        host._service.showWindow( true );
        host._service.swipeDown();
        assertFalse( host._service.isInputViewShown() );
        assertEquals( "", host.text() );
    }
}
