package com.briroto.android.keyboard;

import android.os.Handler;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public class QuickSend extends KeyboardServiceBase
{
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting)
    {
        super.onStartInputView(attribute, restarting);
        // Caps lock is reset against the new editor before its keyboard is shown.
        resetCapsLock(attribute);
        // _curKeyboard must already be chosen by onStartInput, which runs before this method.
        setLatinKeyboard(_curKeyboard);

        // Close any popups left open on the input view
        _inputView.closing();
    }

    /**
     * Choose the keyboard based on the editor we are attached to and its
     * input type. Outside the Briroto app a pending URL is committed and the
     * previous input method is restored.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting)
    {
        super.onStartInput(attribute, restarting);

        if(null != _url)
        {
            getCurrentInputConnection().commitText(_url, 1);
            _url = null;

            // If we're not in the Briroto app, switch the ime
            if (!attribute.packageName.equals("com.briroto.android.briroto"))
            {
                final InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                // A pending URL is committed once and then cleared, so the switch back to the
                // previous input method happens only once per URL and skips the state reset below.
                mgr.switchToLastInputMethod(getToken());
                return;
            }
        }

        // Reset our state.  We want to do this even if restarting, because
        // the underlying state of the text editor could have changed in any way.
        _composing.setLength(0);
        // Shift state survives a restart of the same editor but is cleared for a new one, while
        // the composing text is always cleared.
        if (!restarting)
        {
            // Clear shift states.
            _metaState = 0;
        }

        // We are now going to initialize our state based on the type of
        // text being edited.
        if (attribute.packageName.equals("com.briroto.android.briroto"))
        {
            // Only the class bits of inputType pick the keyboard; variation and flag bits are
            // ignored.
            switch (attribute.inputType&InputType.TYPE_MASK_CLASS)
            {
                case InputType.TYPE_CLASS_NUMBER:
                case InputType.TYPE_CLASS_DATETIME:
                case InputType.TYPE_CLASS_PHONE:
                    // Numbers, dates and phone numbers default to the symbols
                    // keyboard, with no extra features.
                    _curKeyboard = _symbolsKeyboard;
                    break;
                case InputType.TYPE_CLASS_TEXT:
                    // This is general text editing.  We will default to the
                    // normal alphabetic keyboard.
                    _curKeyboard = _qwertyKeyboard;
                    // Refresh shift from the editor's caps mode so the alphabetic keyboard starts
                    // in the right case.
                    updateShiftKeyState(attribute);
                    break;
                default:
                    // For all unknown input types, default to the alphabetic
                    // keyboard with no special features.
                    _curKeyboard = _qwertyKeyboard;
                    updateShiftKeyState(attribute);
                    break;
            }
        }
        else
        {
            // Send us to the _brirotoKeyboard:

            _curKeyboard = _brirotoKeyboard;

            // The creation UI opens at most once while _alreadyShowingIntent is false, and never
            // from the settings app; otherwise the code falls through to the delayed switch back.
            if (_alreadyShowingIntent == false && !attribute.packageName.equals("com.android.settings")) showBrirotoCreationUI();
            else if (!attribute.packageName.equals("com.briroto.android.briroto") && _handler == null)
            {
                // Switch back to the previous input method after a short delay
                _handler = new Handler();
                // _handler is set until the switch back runs, so starts in the meantime don't
                // schedule another one.
                _handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                        mgr.switchToLastInputMethod(getToken());
                        _handler = null;
                    }
                    }, 1000);
            }

        }

        // Update the label on the enter key, depending on what the application
        // says it will do.
        _curKeyboard.setImeOptions(getResources(), attribute.imeOptions);
    }

    private Handler _handler;
}
