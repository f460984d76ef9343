package com.briroto.android.keyboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Full keyboard service. It adds the first-launch screen, the delayed paste of a saved URL and
 * input-type keyboard selection to the base service.
 */
public class FullKeyboard extends KeyboardServiceBase implements KeyboardView.OnKeyboardActionListener
{
    @Override
    public void onStartInputView( EditorInfo attribute, boolean restarting )
    {
        super.onStartInputView( attribute, restarting );

        // Is this the first launch of the real keyboard?
        showFteIfNeeded();

        // Caps lock is cleared on every new input view, so a lock set in one field does not carry
        // into the next.
        resetCapsLock( attribute );

        // Apply the selected keyboard to the input view.
        setLatinKeyboard( _curKeyboard );

        _inputView.closing();
    }

    @Override
    public void onStartInput( final EditorInfo attribute, boolean restarting )
    {
        super.onStartInput( attribute, restarting );

        // Paste the saved URL a moment after returning to the same field
        if ( _url != null && _lastFieldId == attribute.fieldId )
        {
            // Handler() binds to the current thread's looper, and the paste runs 500 ms later.
            // Clearing _url and unlocking the field ID makes the URL paste once, into the field
            // saved in _lastFieldId. A field left or restarted in those 500 ms, or a keyboard shut
            // down in them, gets no paste from this start: the URL waits for the next one.
            Handler handler = new Handler();
            handler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    InputConnection ic = getCurrentInputConnection();
                    if ( ic == null || _url == null || getCurrentInputEditorInfo() != attribute )
                    {
                        return;
                    }
                    ic.commitText( _url, 1 );
                    _url = null;
                    _fieldIdLocked = false;
                }
            }, 500 );
        }

        // Don't set the field ID while creating a Briroto (field ID should change with keyboard focus)
        if ( !attribute.packageName.equals( "com.briroto.android.briroto" ) && !_fieldIdLocked )
        {
            // While lockLastFieldId(true) is in effect, the ID stays on the field that was focused
            // when the long press happened.
            _lastFieldId = attribute.fieldId;
        }

        // Reset our state.  We want to do this even if restarting, because
        // the underlying state of the text editor could have changed in any way.
        _composing.setLength( 0 );
        // A restart re-binds the same field, so meta keys stay held. A new field starts with no
        // modifiers.
        if ( !restarting )
        {
            // Clear shift states.
            _metaState = 0;
        }

        // We are now going to initialize our state based on the type of
        // text being edited.
        switch ( attribute.inputType & InputType.TYPE_MASK_CLASS )
        {
            // Number and date fields open on the symbols page.
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                _curKeyboard = _symbolsKeyboard;
                break;
            case InputType.TYPE_CLASS_PHONE:
                // Phones will also default to the symbols keyboard, though
                // often you will want to have a dedicated phone keyboard.
                _curKeyboard = _symbolsKeyboard;
                break;
            case InputType.TYPE_CLASS_TEXT:
                // This starts with the default keyboard.
                _curKeyboard = _qwertyKeyboard;
                updateShiftKeyState( attribute );
                break;
            default:
                // For all unknown input types, default to the alphabetic
                // keyboard with no special features.
                _curKeyboard = _qwertyKeyboard;
                updateShiftKeyState( attribute );
        }

        // Update the label on the enter key, depending on what the application
        // says it will do.
        _curKeyboard.setImeOptions( getResources(), attribute.imeOptions );
    }

    /**
     * The key defaults to true, so this runs on every input view start until FteActivity stores
     * false. NEW_TASK is needed because the activity is started from a service, not from an
     * activity.
     */
    private void showFteIfNeeded()
    {
        // Is this the first launch of the real keyboard?
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        boolean firstLaunch = sharedPrefs.getBoolean( FteActivity.FTE_FULL_KEY, true );
        if ( firstLaunch )
        {
            Intent intent = new Intent( this, FteActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );
        }
    }
}
