/*
 * Input method service that turns soft-keyboard presses (onKey) and hardware presses (onKeyDown,
 * then translateKeyDown, then onKey) into text and key events on the current InputConnection.
 * onInitializeInterface builds the layouts, and they must exist before onCreateInputView inflates
 * the view and shows qwerty; setLatinKeyboard needs that view. Shift state lives in _shiftState,
 * _capsLock and the view's shifted flag, and hardware modifiers live in _metaState. Create-screen
 * callbacks and saveUrl store a URL in _url, which subclasses paste into the field in
 * _lastFieldId, guarded by _fieldIdLocked.
 */
package com.briroto.android.keyboard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.text.method.MetaKeyKeyListener;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.briroto.android.intent.CreateBrirotoParams;
import com.briroto.android.intent.BrirotoApp;
import com.briroto.android.intent.BrirotoCallbackParams;
import com.briroto.android.intent.Recipient;

public class KeyboardServiceBase extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener, BrirotoApp.StatusListener
{
    /**
     * Shift cycle driven by checkToggleCapsLock: each shift press on qwerty moves LOWER_CASE to
     * SHIFTED, SHIFTED to CAPS_LOCK and CAPS_LOCK back to LOWER_CASE.
     */
    private static final int LOWER_CASE = 0;
    private static final int SHIFTED = 1;
    private static final int CAPS_LOCK = 2;

    /**
     * When true, onKeyDown routes unclaimed hardware keys through translateKeyDown, and onKeyUp
     * keeps _metaState current.
     */
    static final boolean PROCESS_HARD_KEYS = true;

    protected LatinKeyboardView _inputView;
    protected LatinKeyboard _curKeyboard;

    protected LatinKeyboard _qwertyKeyboard;
    protected LatinKeyboard _symbolsKeyboard;
    protected LatinKeyboard _symbolsShiftedKeyboard;
    protected LatinKeyboard _brirotoKeyboard;

    /**
     * Hardware modifier state in MetaKeyKeyListener encoding; resetCapsLock zeroes it, and so does
     * a subclass's onStartInput when not restarting.
     */
    protected long _metaState;

    /**
     * Text held as composing: commitTyped flushes it, handleBackspace trims it, and it is dropped
     * when input finishes or the selection leaves its end.
     */
    protected StringBuilder _composing = new StringBuilder();

    /**
     * Field ID that a saved URL is pasted into; while _fieldIdLocked is true, onStartInput in
     * subclasses leaves it unchanged.
     */
    protected int _lastFieldId = 0;
    protected boolean _fieldIdLocked = false;
    protected String _url;
    protected String _wordSeparators;

    protected boolean _alreadyShowingIntent;

    protected boolean _capsLock;
    int _shiftState = LOWER_CASE;

    private int _lastDisplayWidth;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // A character from this string commits any composing text and goes through sendKey instead
        // of handleCharacter.
        _wordSeparators = getResources().getString( R.string.word_separators );
        _alreadyShowingIntent = false;
    }

    @Override
    public void onInitializeInterface()
    {
        // Re-create the keyboards only if the available width changed.
        if ( _qwertyKeyboard != null )
        {
            // The first call always builds, because _qwertyKeyboard is still null. Later calls
            // rebuild only when the width changes: with 1080 recorded, a new width of 1080 returns
            // here, while 1920 rebuilds all four layouts.
            int displayWidth = getMaxWidth();
            if ( displayWidth == _lastDisplayWidth )
            {
                return;
            }
            _lastDisplayWidth = displayWidth;
        }

        _qwertyKeyboard = new LatinKeyboard( this, R.xml.qwerty );
        _symbolsKeyboard = new LatinKeyboard( this, R.xml.symbols );
        _symbolsShiftedKeyboard = new LatinKeyboard( this, R.xml.symbols_shift );
        _brirotoKeyboard = new LatinKeyboard( this, R.xml.keyboard_mini );
    }

    @SuppressLint( "InflateParams" )
    @Override
    public View onCreateInputView()
    {
        // The view is inflated without a parent because the service attaches the returned view
        // itself. It is given this service so its long-press handling can reach lockLastFieldId
        // and saveUrl.
        _inputView = (LatinKeyboardView)getLayoutInflater().inflate( R.layout.input, null );
        _inputView.setOnKeyboardActionListener( this );
        _inputView.setKeyboardService( this );
        setLatinKeyboard( _qwertyKeyboard );

        return _inputView;
    }

    protected void setLatinKeyboard( LatinKeyboard nextKeyboard )
    {
        _inputView.setKeyboard( nextKeyboard );
    }

    @Override
    public void onFinishInput()
    {
        super.onFinishInput();

        _composing.setLength( 0 );
        setCandidatesViewShown( false );
        // Falls back to qwerty so the next input view starts on letters unless onStartInput picks
        // another layout; _inputView is null until onCreateInputView has run.
        _curKeyboard = _qwertyKeyboard;
        if ( _inputView != null )
        {
            _inputView.closing();
        }
    }

    @Override
    public void onStartInputView( EditorInfo attribute, boolean restarting )
    {
        super.onStartInputView( attribute, restarting );

        // Apply the selected keyboard to the input view.
        setLatinKeyboard( _curKeyboard );
        _inputView.closing();
    }

    @Override
    public void onUpdateSelection( int oldSelStart, int oldSelEnd,
                                   int newSelStart, int newSelEnd,
                                   int candidatesStart, int candidatesEnd )
    {
        super.onUpdateSelection( oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd );

        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        if ( _composing.length() > 0 && ( newSelStart != candidatesEnd || newSelEnd != candidatesEnd ) )
        {
            // The composing region must end at the cursor with no selection. For example, with
            // candidatesEnd 5 and the cursor moved to 3, the buffer is dropped and the editor is
            // told to stop composing.
            _composing.setLength( 0 );
            InputConnection ic = getCurrentInputConnection();
            if ( ic != null )
            {
                ic.finishComposingText();
            }
        }
    }

    @Override
    public void onDisplayCompletions( CompletionInfo[] completions )
    {
        // No Op
    }

    private boolean translateKeyDown( int keyCode, KeyEvent event )
    {
        // handleKeyDown folds modifier presses into _metaState, and the character is looked up
        // with those modifiers. adjustMetaAfterKeypress then releases one-shot modifiers so they
        // apply to this key only.
        _metaState = MetaKeyKeyListener.handleKeyDown( _metaState, keyCode, event );
        int c = event.getUnicodeChar( MetaKeyKeyListener.getMetaState( _metaState ) );
        _metaState = MetaKeyKeyListener.adjustMetaAfterKeypress( _metaState );
        InputConnection ic = getCurrentInputConnection();
        // A zero char means the key has no printable meaning, so false lets super.onKeyDown handle
        // it.
        if ( c == 0 || ic == null )
        {
            return false;
        }
        if ( ( c & KeyCharacterMap.COMBINING_ACCENT ) != 0 )
        {
            // A dead key sets COMBINING_ACCENT; masking keeps just the accent code point so it can
            // combine with the next key.
            c = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
        }
        if ( _composing.length() > 0 )
        {
            // If the last composing char and this key form a composed char, getDeadChar returns
            // it, and the accent is removed from the buffer before the composed char is handled.
            char accent = _composing.charAt( _composing.length() - 1 );
            int composed = KeyEvent.getDeadChar( accent, c );
            if ( composed != 0 )
            {
                c = composed;
                _composing.setLength( _composing.length() - 1 );
            }
        }

        onKey( c, null );
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                // The InputMethodService already takes care of the back
                // key for us, to dismiss the input method if it is shown.
                // However, our keyboard could be showing a pop-up window
                // that back should dismiss, so we first allow it to do that.
                if ( event.getRepeatCount() == 0 && _inputView != null )
                {
                    // handleBack returns true when the view closed a popup; only the first,
                    // non-repeated back press tries this.
                    if ( _inputView.handleBack() )
                    {
                        return true;
                    }
                }
                break;

            // Let the application handle the enter key itself
            case KeyEvent.KEYCODE_ENTER:
                return false;

            case KeyEvent.KEYCODE_DEL:
                // Special handling of the delete key: if we currently are
                // composing text for the user, we want to modify that instead
                // of let the application to the delete itself.
                if ( _composing.length() > 0 )
                {
                    onKey( Keyboard.KEYCODE_DELETE, null );
                    return true;
                }
                break;

            default:
                if ( PROCESS_HARD_KEYS )
                {
                    if ( translateKeyDown( keyCode, event ) )
                    {
                        return true;
                    }
                }
                break;
        }

        return super.onKeyDown( keyCode, event );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        if ( PROCESS_HARD_KEYS )
        {
            // Releasing a modifier must clear it from _metaState, or the next hardware key would
            // still read it as held.
            _metaState = MetaKeyKeyListener.handleKeyUp( _metaState, keyCode, event );
        }

        return super.onKeyUp( keyCode, event );
    }

    private void commitTyped( InputConnection inputConnection )
    {
        if ( _composing.length() > 0 )
        {
            // Sends the buffer as final text and empties it; an empty buffer sends nothing.
            inputConnection.commitText( _composing, _composing.length() );
            _composing.setLength( 0 );
        }
    }

    /**
     * Acts only while the view shows the qwerty layout. The view is shifted when caps lock is on
     * or the editor asks for caps at the cursor. A TYPE_NULL editor counts as no caps. When caps
     * is 0 and caps lock is off, _shiftState drops to LOWER_CASE; caps lock keeps its state.
     */
    protected void updateShiftKeyState( EditorInfo attr )
    {
        if ( attr != null && _inputView != null && _qwertyKeyboard == _inputView.getKeyboard() )
        {
            int caps = 0;
            EditorInfo ei = getCurrentInputEditorInfo();
            if ( ei != null && ei.inputType != EditorInfo.TYPE_NULL )
            {
                // getCursorCapsMode is nonzero when the editor's input type asks for caps at the
                // cursor position.
                caps = getCurrentInputConnection().getCursorCapsMode( attr.inputType );
            }

            _inputView.setShifted( _capsLock || caps != 0 );

            if ( caps == 0 && !_capsLock )
            {
                // This ends a one-shot shift: after a character typed in SHIFTED the state returns
                // to LOWER_CASE, so the next shift press enters SHIFTED again instead of
                // CAPS_LOCK.
                _shiftState = LOWER_CASE;
            }
        }
    }

    private void keyDownUp( int keyEventCode )
    {
        // Sends a key down then a key up, so the editor sees one full press.
        getCurrentInputConnection().sendKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, keyEventCode ) );
        getCurrentInputConnection().sendKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, keyEventCode ) );
    }

    private void sendKey( int keyCode )
    {
        switch ( keyCode )
        {
            case '\n':
                keyDownUp( KeyEvent.KEYCODE_ENTER );
                break;
            default:
                if ( keyCode >= '0' && keyCode <= '9' )
                {
                    // Digits are sent as key codes: '7' gives KEYCODE_0 + 7, which is KEYCODE_7.
                    keyDownUp( keyCode - '0' + KeyEvent.KEYCODE_0 );
                }
                else
                {
                    getCurrentInputConnection().commitText( String.valueOf( (char)keyCode ), 1 );
                }
                break;
        }
    }

    @Override
    public void onKey( int primaryCode, int[] keyCodes )
    {
        // Separators are tested first, so a code found in the separator string never reaches the
        // later branches. Any composing text is committed before the separator itself.
        if ( isWordSeparator( primaryCode ) )
        {
            // Handle separator
            if ( _composing.length() > 0 )
            {
                commitTyped( getCurrentInputConnection() );
            }
            sendKey( primaryCode );
            updateShiftKeyState( getCurrentInputEditorInfo() );
        }
        else if ( primaryCode == Keyboard.KEYCODE_DELETE )
        {
            handleBackspace();
        }
        else if ( primaryCode == Keyboard.KEYCODE_SHIFT )
        {
            handleShift();
        }
        else if ( primaryCode == Keyboard.KEYCODE_DONE )
        {
            handleClose();
        }
        else if ( primaryCode == LatinKeyboardView.KEYCODE_LANGUAGE_SWITCH )
        {
            handleLanguageSwitch();
        }
        else if ( primaryCode == LatinKeyboardView.KEYCODE_SEND_BRIROTO )
        {
            showBrirotoCreationUI();
        }
        else if ( primaryCode == LatinKeyboardView.KEYCODE_OPTIONS )
        {
            // The options key does nothing
        }
        else if ( primaryCode == Keyboard.KEYCODE_MODE_CHANGE && _inputView != null )
        {
            Keyboard current = _inputView.getKeyboard();
            // Either symbols layout returns to qwerty; from qwerty or the mini layout, the
            // unshifted symbols layout is shown.
            if ( current == _symbolsKeyboard || current == _symbolsShiftedKeyboard )
            {
                setLatinKeyboard( _qwertyKeyboard );
            }
            else
            {
                setLatinKeyboard( _symbolsKeyboard );
                _symbolsKeyboard.setShifted( false );
            }
        }
        else
        {
            handleCharacter( primaryCode, keyCodes );
        }
    }

    @Override
    public void onText( CharSequence text )
    {
        InputConnection ic = getCurrentInputConnection();
        if ( ic == null )
        {
            return;
        }
        // Batching makes the flush of _composing and the new text reach the editor as one edit.
        ic.beginBatchEdit();
        if ( _composing.length() > 0 )
        {
            commitTyped( ic );
        }
        ic.commitText( text, 1 );
        ic.endBatchEdit();
        updateShiftKeyState( getCurrentInputEditorInfo() );
    }

    private void handleBackspace()
    {
        final int length = _composing.length();
        // With two or more chars, the last one is dropped and the rest is re-shown as composing
        // text. With exactly one, the buffer is emptied and an empty commit ends composing. With
        // none, a delete key is sent so the editor removes text itself.
        if ( length > 1 )
        {
            _composing.delete( length - 1, length );
            getCurrentInputConnection().setComposingText( _composing, 1 );
        }
        else if ( length > 0 )
        {
            _composing.setLength( 0 );
            getCurrentInputConnection().commitText( "", 0 );
        }
        else
        {
            keyDownUp( KeyEvent.KEYCODE_DEL );
        }
        updateShiftKeyState( getCurrentInputEditorInfo() );
    }

    private void handleShift()
    {
        if ( _inputView == null )
        {
            return;
        }

        Keyboard currentKeyboard = _inputView.getKeyboard();
        if ( _qwertyKeyboard == currentKeyboard )
        {
            // Alphabet keyboard
            checkToggleCapsLock();
            // Trace from lower case: the first press gives SHIFTED and a shifted view. The second
            // gives CAPS_LOCK, with _capsLock forcing shifted. The third gives LOWER_CASE and
            // toggles the still-shifted view off.
            _inputView.setShifted( _capsLock || !_inputView.isShifted() );
        }
        else if ( currentKeyboard == _symbolsKeyboard )
        {
            // Shift on symbols swaps to the shifted symbols layout, and shift there swaps back;
            // both layouts keep their shift flags in step with which one is shown.
            _symbolsKeyboard.setShifted( true );
            setLatinKeyboard( _symbolsShiftedKeyboard );
            _symbolsShiftedKeyboard.setShifted( true );
        }
        else if ( currentKeyboard == _symbolsShiftedKeyboard )
        {
            _symbolsShiftedKeyboard.setShifted( false );
            setLatinKeyboard( _symbolsKeyboard );
            _symbolsKeyboard.setShifted( false );
        }
    }

    private void handleCharacter( int primaryCode, int[] keyCodes )
    {
        int val = primaryCode;
        if ( isInputViewShown() && _inputView.isShifted() )
        {
            // The char is upper-cased only while the view is shown and shifted; the cast to char
            // below keeps the low 16 bits of the code.
            val = Character.toUpperCase( primaryCode );
        }

        getCurrentInputConnection().commitText( String.valueOf( (char)val ), 1 );
        updateShiftKeyState( getCurrentInputEditorInfo() );
    }

    private void handleClose()
    {
        commitTyped( getCurrentInputConnection() );
        requestHideSelf( 0 );
        _inputView.closing();
    }

    protected IBinder getToken()
    {
        // Returns the window token of the service's dialog window, or null while the dialog or its
        // window does not exist yet.
        final Dialog dialog = getWindow();
        if ( dialog == null )
        {
            return null;
        }
        final Window window = dialog.getWindow();
        if ( window == null )
        {
            return null;
        }
        return window.getAttributes().token;
    }

    private void handleLanguageSwitch()
    {
        // Change IME, calling app calls onFinishInput, then onStartInput, etc.
        InputMethodManager imeManager = (InputMethodManager)getApplicationContext().getSystemService( INPUT_METHOD_SERVICE );
        imeManager.showInputMethodPicker();
    }

    private void checkToggleCapsLock()
    {
        // Each step also sets the shift icon on _curKeyboard, using the caps icon only in
        // CAPS_LOCK.
        if ( _shiftState == LOWER_CASE )
        {
            _shiftState = SHIFTED;
            _capsLock = false;
            _curKeyboard.setShiftIcon( getResources().getDrawable( R.drawable.sym_keyboard_shift ) );
        }
        else if ( _shiftState == SHIFTED )
        {
            _shiftState = CAPS_LOCK;
            _capsLock = true;
            _curKeyboard.setShiftIcon( getResources().getDrawable( R.drawable.sym_keyboard_caps ) );
        }
        else
        {
            _shiftState = LOWER_CASE;
            _capsLock = false;
            _curKeyboard.setShiftIcon( getResources().getDrawable( R.drawable.sym_keyboard_shift ) );
        }
    }

    @Override
    public void swipeRight()
    {
    }

    @Override
    public void swipeLeft()
    {
        handleBackspace();
    }

    @Override
    public void swipeDown()
    {
        handleClose();
    }

    @Override
    public void swipeUp()
    {
    }

    @Override
    public void onPress( int primaryCode )
    {
    }

    @Override
    public void onRelease( int primaryCode )
    {
    }

    public void saveUrl( String url )
    {
        // The URL is only stored here; a subclass's onStartInput pastes it when input returns to
        // _lastFieldId.
        _url = url;
    }

    @Override
    public void brirotoDoneSending( BrirotoCallbackParams params )
    {
        // Only the first recipient's URL is kept, and it replaces any pending URL even when it is
        // null.
        Recipient[] r = params.getRecipients();
        if ( r != null && r.length > 0 )
        {
            _url = r[0].getUrl();
        }
    }

    @Override
    public void brirotoFailedToCreate( BrirotoCallbackParams params )
    {
        // A failed create drops any pending URL so nothing is pasted.
        _url = null;
        Log.e( "BrirotoKeyboard", "brirotoFailedToCreate" );
    }

    private String getWordSeparators()
    {
        return _wordSeparators;
    }

    public boolean isWordSeparator( int code )
    {
        String separators = getWordSeparators();
        // The code is cast to char and looked up as a one-char substring of the separator string.
        return separators.contains( String.valueOf( (char)code ) );
    }

    protected void showBrirotoCreationUI()
    {
        _alreadyShowingIntent = true;
        CreateBrirotoParams brirotoCreateParams = new CreateBrirotoParams();
        Recipient recipient = Recipient.createNew( "app", "glympsekeyboard", "keyboard", "Briroto Keyboard", null, true );
        brirotoCreateParams.setFlags( 321L );
        brirotoCreateParams.setRecipient( recipient );
        // This service receives the done and failed callbacks for this request.
        brirotoCreateParams.setStatusListener( this );

        Intent intent = BrirotoApp.getCreateBrirotoIntent( this, brirotoCreateParams );
        // This flag is needed because the activity is started from a service context, which has no
        // task of its own.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "source", "gkeyboard" );
        startActivity( intent );
    }

    protected void resetCapsLock( EditorInfo attribute )
    {
        // Clear meta and caps lock state and restore the shift icon
        _metaState = 0;
        _capsLock = false;
        // With _capsLock now false, updateShiftKeyState returns _shiftState to LOWER_CASE when
        // qwerty is shown and the editor wants no caps.
        updateShiftKeyState( attribute );
        _curKeyboard.setShiftIcon( getResources().getDrawable( R.drawable.sym_keyboard_shift ) );
    }

    /**
     * Locks the last field ID so that onStartInput does not replace it.
     *
     * @param lock lock the field ID to the current ID
     */
    public void lockLastFieldId( boolean lock )
    {
        _fieldIdLocked = lock;
    }
}
