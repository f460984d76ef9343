/*
 * Checks the first-launch screen that the full keyboard opens on its first input view, as the only
 * activity started then. Clicking the screen's close button finishes it and stores FTE_FULL_KEY as
 * false. A later focus then starts nothing more.
 */
package com.briroto.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The first-launch screen.
 */
@RunWith( RobolectricTestRunner.class )
public class FteActivityTest
{
    @Test
    public void firstInputViewOpensFteAndItsCloseButtonStopsItReopening()
    {
        KeyboardHost host = new KeyboardHost( FullKeyboard.class, "com.example.notes", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE );
        assertEquals( 1, host.started().size() );
        Intent fte = host.started().get( 0 );
        assertEquals( FteActivity.class.getName(), fte.getComponent().getClassName() );

        ActivityController<FteActivity> screen = Robolectric.buildActivity( FteActivity.class, fte ).setup();
        screen.get().findViewById( R.id.close ).performClick();
        assertTrue( screen.get().isFinishing() );
        // The default of true means a missing key fails the check as well.
        assertFalse( PreferenceManager.getDefaultSharedPreferences( screen.get() ).getBoolean( FteActivity.FTE_FULL_KEY, true ) );

        host.focus();
        // Still one: the stored false stops the screen opening again.
        assertEquals( 1, host.started().size() );
    }
}
