package com.briroto.android.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperationsRegistry;
import com.android.internal.view.IInputMethodManager;
import com.briroto.android.intent.BrirotoApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for a keyboard service under Robolectric, for KeyboardExample and the tests:
 * it binds the service to an EditText in a plain activity the way the framework does, passes taps,
 * long presses and physical keys to it, answers its calls to the system, and answers a creation
 * screen as the Briroto app would.
 */
class KeyboardHost
{
    final Application _app = RuntimeEnvironment.getApplication();
    final EditText _field;
    final String _packageName;
    final KeyboardServiceBase _service;

    /**
     * Activities that the keyboard started, oldest first, and what it asked of the system.
     */
    final List<Intent> _started = new ArrayList<>();
    /**
     * Calls to switchToPreviousInputMethod, each answered as a success.
     */
    int _switchBacks;
    int _pickerShows;

    KeyboardHost( Class<? extends KeyboardServiceBase> serviceClass, String packageName, int inputType, int imeOptions )
    {
        ActivityController<Activity> activity = Robolectric.buildActivity( Activity.class ).setup();
        _field = new EditText( activity.get() );
        // focus() reports this ID as the field ID. Tests swap it to pose as another field.
        _field.setId( View.generateViewId() );
        _field.setInputType( inputType );
        _field.setImeOptions( imeOptions );
        activity.get().setContentView( _field );
        _field.requestFocus();
        // Without window focus the field drops the key events that delete and enter send
        activity.windowFocusChanged( true );
        _packageName = packageName;

        // The service is only created here. The window token and input start follow.
        _service = Robolectric.buildService( serviceClass ).create().get();
        IBinder token = new Binder();
        // This token also keys the privileged operations registered below, so both must be the
        // same object.
        ReflectionHelpers.callInstanceMethod( _service.getWindow(), "setToken", ClassParameter.from( IBinder.class, token ) );
        answerSystemCalls( token );

        focus();
        _service.showWindow( true );
    }

    /**
     * The system hides the keyboard when it asks to be hidden, switches back to the previous input
     * method, and shows the picker; the last two are counted.
     */
    private void answerSystemCalls( IBinder token )
    {
        // These are the service's own privileged operations. Replacing their target routes its
        // system calls here.
        InputMethodPrivilegedOperations operations = ReflectionHelpers.getField( _service, "mPrivOps" );
        operations.set( new IInputMethodPrivilegedOperations.Default()
        {
            @Override
            public void hideMySoftInput( ImeTracker.Token statsToken, int flags, int reason, AndroidFuture future )
            {
                _service.hideWindow();
                // Each answer completes its future, as the system would.
                future.complete( null );
            }

            @Override
            public void switchToPreviousInputMethod( AndroidFuture future )
            {
                _switchBacks++;
                future.complete( true );
            }
        } );
        // Registered under the window token given to the service window above.
        InputMethodPrivilegedOperationsRegistry.put( token, operations );

        IInputMethodManager system = IInputMethodManager.Stub.asInterface( ServiceManager.getService( Context.INPUT_METHOD_SERVICE ) );
        // Every call but the picker is passed on to the real service. The picker is only counted.
        Object counting = Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { IInputMethodManager.class },
                ( proxy, method, args ) ->
                {
                    if ( method.getName().equals( "showInputMethodPickerFromClient" ) )
                    {
                        _pickerShows++;
                        return null;
                    }
                    return method.invoke( system, args );
                } );
        // This replaces the cached system service so input method manager calls pass through the
        // proxy.
        ReflectionHelpers.setStaticField( ReflectionHelpers.loadClass( getClass().getClassLoader(),
                "android.view.inputmethod.IInputMethodManagerGlobalInvoker" ), "sServiceCache", counting );
    }

    /**
     * Starts input on the field, as the framework does each time the field takes focus.
     */
    void focus()
    {
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = _field.onCreateInputConnection( editorInfo );
        // These are set after the field has filled in the editor info, so the field cannot
        // overwrite them.
        editorInfo.packageName = _packageName;
        editorInfo.fieldId = _field.getId();
        // Every call is a fresh startInput. Two in a row act as a restart of input on the same
        // field.
        _service.onCreateInputMethodInterface().startInput( connection, editorInfo );
    }

    /**
     * Taps, reported to the input view's listener as KeyboardView reports them. The field takes key
     * events from the main looper, so it runs after each one.
     */
    void press( int... codes )
    {
        // KeyboardView keeps this getter protected, hence the reflection.
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod( _service._inputView, "getOnKeyboardActionListener" );
        for ( int code : codes )
        {
            listener.onPress( code );
            // Only the tapped code is passed, with no nearby keys.
            listener.onKey( code, new int[] { code } );
            listener.onRelease( code );
            runFor( Duration.ZERO );
        }
    }

    boolean longPress( int code )
    {
        boolean handled = _service._inputView.onLongPress( key( code ) );
        runFor( Duration.ZERO );
        return handled;
    }

    Keyboard.Key key( int code )
    {
        for ( Keyboard.Key key : _service._inputView.getKeyboard().getKeys() )
        {
            if ( key.codes[0] == code )
            {
                return key;
            }
        }
        // Only the keyboard now shown is searched.
        throw new AssertionError( "no key " + code + " on " + keyboardShown() );
    }

    /**
     * Text typed on a physical keyboard. Robolectric's key map gives no events for the shift key
     * itself, so its press and release are added around each shifted key.
     */
    void typeHardware( String text )
    {
        for ( KeyEvent event : KeyCharacterMap.load( KeyCharacterMap.VIRTUAL_KEYBOARD ).getEvents( text.toCharArray() ) )
        {
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            if ( down && event.isShiftPressed() )
            {
                // Shift goes down before a shifted key's down event and up after its up event. In
                // "Hi!", this wraps H and !.
                hardwareKey( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT );
            }
            hardwareKey( event.getAction(), event.getKeyCode() );
            if ( !down && event.isShiftPressed() )
            {
                hardwareKey( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT );
            }
        }
    }

    boolean hardwareKey( int action, int keyCode )
    {
        // The event carries no meta state, so shift counts only through the shift events the
        // service has seen.
        KeyEvent event = new KeyEvent( action, keyCode );
        boolean handled = action == KeyEvent.ACTION_DOWN ? _service.onKeyDown( keyCode, event ) : _service.onKeyUp( keyCode, event );
        runFor( Duration.ZERO );
        return handled;
    }

    /**
     * Activities started so far, oldest first.
     */
    List<Intent> started()
    {
        // Robolectric hands them back newest first
        int olderCount = _started.size();
        // Each newer intent is inserted at the same index, ahead of the one before it, which
        // reverses Robolectric's order. For example, with [A] and C, B returned, the list goes [A,
        // C] then [A, B, C].
        for ( Intent intent; ( intent = shadowOf( _app ).getNextStartedActivity() ) != null; )
        {
            _started.add( olderCount, intent );
        }
        // This is the same list every time, so earlier results grow as more activities start.
        return _started;
    }

    /**
     * The Briroto app's answer to the last creation screen opened: a broadcast to the reply action
     * that the request named, carrying the link, or none when the creation failed.
     */
    void answerCreation( String link )
    {
        String replyAction = null;
        for ( Intent intent : started() )
        {
            // The last request with a reply action wins, so the answer goes to the newest creation
            // screen.
            if ( intent.hasExtra( BrirotoApp.EXTRA_REPLY_ACTION ) )
            {
                replyAction = intent.getStringExtra( BrirotoApp.EXTRA_REPLY_ACTION );
            }
        }
        // A null link still puts the extra, which reads back as null, the failure answer.
        _app.sendBroadcast( new Intent( replyAction ).putExtra( BrirotoApp.EXTRA_URL, link ) );
        runFor( Duration.ZERO );
    }

    void runFor( Duration duration )
    {
        // Runs main looper tasks due within the duration. Zero runs only those due now.
        shadowOf( Looper.getMainLooper() ).idleFor( duration );
    }

    String keyboardShown()
    {
        Keyboard shown = _service._inputView.getKeyboard();
        return shown == _service._qwertyKeyboard ? "qwerty"
             : shown == _service._symbolsKeyboard ? "symbols"
             : shown == _service._symbolsShiftedKeyboard ? "symbols_shift"
             : shown == _service._brirotoKeyboard ? "keyboard_mini" : String.valueOf( shown );
    }

    String iconName( Keyboard.Key key )
    {
        // The icon must have been created from a resource, or there is no ID to name it by.
        return _app.getResources().getResourceEntryName( shadowOf( key.icon ).getCreatedFromResId() );
    }

    String text()
    {
        return _field.getText().toString();
    }
}
