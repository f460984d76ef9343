/*
 * A one-time first-launch screen: its close button stores false under FTE_FULL_KEY in the default
 * shared preferences, finishes the activity and forces the soft keyboard back up.
 */
package com.briroto.android.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class FteActivity extends Activity
{
    /**
     * FullKeyboard.showFteIfNeeded reads this key with a default of true, so the screen keeps
     * being started until onClickClose stores false.
     */
    public static final String FTE_FULL_KEY = "full_first_launch";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.fte_activity );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public void onClickClose( View view )
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean( FTE_FULL_KEY, false );
        // commit writes synchronously, so the flag is saved before the next input view start reads
        // it.
        editor.commit();

        finish();

        // Bring the soft keyboard back up
        InputMethodManager imeManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        imeManager.toggleSoftInputFromWindow( view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0 );
    }
}
