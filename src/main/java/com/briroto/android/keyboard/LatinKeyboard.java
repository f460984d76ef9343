package com.briroto.android.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

/**
 * A keyboard layout whose enter key shows the field's action and whose shift key shows the shift
 * or caps icon.
 */
public class LatinKeyboard extends Keyboard
{
    // Set while the super constructor parses the layout, so it has no initializer
    private Key _enterKey;

    /**
     * The super constructor calls createKeyFromXml for every key, so _enterKey is set by the time
     * it returns.
     */
    public LatinKeyboard( Context context, int xmlLayoutResId )
    {
        super( context, xmlLayoutResId );
    }

    @Override
    protected Key createKeyFromXml( Resources res, Row parent, int x, int y, XmlResourceParser parser )
    {
        Key key = super.createKeyFromXml( res, parent, x, y, parser );
        // Keys are matched on their first code, so a key whose first code is not '\n' is never
        // taken as the enter key. If a layout has several, the last one parsed wins.
        if ( key.codes[0] == '\n' )
        {
            _enterKey = key;
        }
        return key;
    }

    /**
     * Go, Next and Send show as labels, Search as its icon. A field with no action, or one that
     * asks for a plain enter, gets the return icon. Layouts without an enter key are left alone.
     */
    void setImeOptions( Resources res, int options )
    {
        if ( _enterKey == null )
        {
            return;
        }

        // Both are cleared because each case sets only one of them. Otherwise a label from the
        // last field would stay beside the new icon.
        _enterKey.label = null;
        _enterKey.icon = null;
        // The no-enter-action flag is kept in the mask so a field with that flag matches no action
        // case and gets the return icon. For example, IME_ACTION_SEND | IME_FLAG_NO_ENTER_ACTION
        // is 0x40000004, which is not 4.
        switch ( options & ( EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION ) )
        {
            case EditorInfo.IME_ACTION_GO:
                _enterKey.label = res.getText( R.string.label_go_key );
                break;
            case EditorInfo.IME_ACTION_NEXT:
                _enterKey.label = res.getText( R.string.label_next_key );
                break;
            case EditorInfo.IME_ACTION_SEND:
                _enterKey.label = res.getText( R.string.label_send_key );
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                _enterKey.icon = res.getDrawable( R.drawable.sym_keyboard_search );
                break;
            default:
                _enterKey.icon = res.getDrawable( R.drawable.sym_keyboard_return );
                break;
        }
    }

    /**
     * Layouts without a shift key, such as the mini keyboard, are left alone.
     */
    void setShiftIcon( Drawable icon )
    {
        int index = getShiftKeyIndex();
        if ( index >= 0 )
        {
            getKeys().get( index ).icon = icon;
        }
    }
}
