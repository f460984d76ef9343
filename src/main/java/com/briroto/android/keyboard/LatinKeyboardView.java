/*
 * Keyboard view that adds three negative key codes and custom long presses. One key locks the
 * service's last field ID and starts the create screen with this view as status listener, and a
 * long press on done reports KEYCODE_OPTIONS to the action listener. On success, the first
 * recipient's URL goes to saveUrl on the service, so setKeyboardService must have been called
 * first, as onCreateInputView does.
 */
package com.briroto.android.keyboard;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.briroto.android.intent.CreateBrirotoParams;
import com.briroto.android.intent.BrirotoApp;
import com.briroto.android.intent.BrirotoCallbackParams;
import com.briroto.android.intent.Recipient;

public class LatinKeyboardView extends KeyboardView implements BrirotoApp.StatusListener
{
    /**
     * These codes are negative, like the framework's special key codes, so they stay apart from
     * character codes; KeyboardServiceBase.onKey matches each one.
     */
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_LANGUAGE_SWITCH = -101;
    static final int KEYCODE_SEND_BRIROTO = -102;

    KeyboardServiceBase _keyboardService;

    private final Context _context;

    public LatinKeyboardView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        _context = context;
    }

    public LatinKeyboardView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        _context = context;
    }

    @Override
    protected boolean onLongPress( Keyboard.Key popupKey )
    {
        if ( popupKey.codes[0] == 103 )
        {
            // Locking first keeps _lastFieldId on the current field while the create screen takes
            // focus, so the URL is later pasted back there.
            _keyboardService.lockLastFieldId( true );
            showBrirotoCreationUI();
        }
        else if ( popupKey.codes[0] == Keyboard.KEYCODE_DONE )
        {
            getOnKeyboardActionListener().onKey( KEYCODE_OPTIONS, null );
        }
        else
        {
            // Other keys get the default popup behaviour; the true below tells the view the long
            // press was consumed.
            return super.onLongPress( popupKey );
        }

        return true;
    }

    void setKeyboardService( KeyboardServiceBase keyboardService )
    {
        _keyboardService = keyboardService;
    }

    private void showBrirotoCreationUI()
    {
        CreateBrirotoParams brirotoCreateParams = new CreateBrirotoParams();
        Recipient recipient = Recipient.createNew( "app", "glympsekeyboard", "keyboard", "Briroto Keyboard", null, true );
        brirotoCreateParams.setFlags( 1089L );
        brirotoCreateParams.setRecipient( recipient );
        brirotoCreateParams.setStatusListener( this );

        Intent intent = BrirotoApp.getCreateBrirotoIntent( _context, brirotoCreateParams );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "source", "gkeyboard" );
        _context.startActivity( intent );
    }

    @Override
    public void brirotoDoneSending( BrirotoCallbackParams params )
    {
        Recipient[] r = params.getRecipients();

        if ( r != null && r.length > 0 )
        {
            String url = r[0].getUrl();

            // A null URL is ignored here, so any URL already pending stays.
            if ( url != null )
            {
                _keyboardService.saveUrl( url );
            }
        }
    }

    @Override
    public void brirotoFailedToCreate( BrirotoCallbackParams params )
    {
    }
}
