/*
 * Drives one keyboard service per case through KeyboardHost and checks what it asks for and what
 * it puts in the field. A creation request is a started intent aimed at BrirotoApp.PACKAGE. Its
 * answer is a broadcast sent by answerCreation. Each case then focuses the field again and moves
 * the main looper's clock, so it can see when, where and how often the link lands.
 */
package com.briroto.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.briroto.android.intent.BrirotoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Creating a Briroto from the long press on 'g', from the send key and from QuickSend, and putting
 * its link into the field.
 */
@RunWith( RobolectricTestRunner.class )
public class BrirotoCreationTest
{
    /**
     * An ordinary app's package; the settings package and BrirotoApp.PACKAGE get other behaviour
     * from QuickSend in the cases below.
     */
    private static final String NOTES = "com.example.notes";

    /**
     * Every case starts on a plain text field with no enter action, so only the service class and
     * the owning package vary.
     */
    private KeyboardHost host( Class<? extends KeyboardServiceBase> serviceClass, String packageName )
    {
        return new KeyboardHost( serviceClass, packageName, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE );
    }

    /**
     * started() drains Robolectric's queue first, so the last entry is the newest request; the
     * new-task flag is checked because a service, not an activity, starts it.
     */
    private static Intent lastCreation( KeyboardHost host )
    {
        List<Intent> started = host.started();
        Intent last = started.get( started.size() - 1 );
        assertEquals( BrirotoApp.PACKAGE, last.getPackage() );
        assertEquals( "gkeyboard", last.getStringExtra( "source" ) );
        assertEquals( "keyboard", last.getStringExtra( "recipient_id" ) );
        assertTrue( ( last.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
        return last;
    }

    /**
     * Only intents aimed at BrirotoApp.PACKAGE count, so other started screens do not change the
     * number.
     */
    private static int creations( KeyboardHost host )
    {
        return (int)host.started().stream().filter( intent -> BrirotoApp.PACKAGE.equals( intent.getPackage() ) ).count();
    }

    @Test
    public void longPressOnGCreatesAndPastesLinkOnceIntoLockedField()
    {
        KeyboardHost host = host( FullKeyboard.class, NOTES );
        host.press( 'h', 'i', ' ' );
        host.longPress( 'g' );
        // The long-press path's flags value is pinned exactly; the send-key and QuickSend paths
        // send 321 instead.
        assertEquals( 1089L, lastCreation( host ).getLongExtra( "flags", 0 ) );
        // The answer alone commits nothing: the link waits for the field to start input again.
        host.answerCreation( "https://brir.to/a1" );

        // Another field, focused while the field ID is locked, gets nothing
        int fieldId = host._field.getId();
        // A fresh view ID makes focus() report a different fieldId, so the held link does not
        // match this field.
        host._field.setId( View.generateViewId() );
        host.focus();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "hi ", host.text() );

        host._field.setId( fieldId );
        // Starting the input view moves Robolectric's clock on, so the wait counts from the focus
        long focusedAt = SystemClock.uptimeMillis();
        host.focus();
        // This leaves exactly one millisecond short of 500 ms after focusedAt: with focusedAt 1000
        // and the clock at 1020 after startInput, it runs 479 ms to reach 1499.
        host.runFor( Duration.ofMillis( focusedAt + 499 - SystemClock.uptimeMillis() ) );
        assertEquals( "hi ", host.text() );
        // The 500th millisecond is when the queued paste runs.
        host.runFor( Duration.ofMillis( 1 ) );
        assertEquals( "hi https://brir.to/a1", host.text() );

        // The link has been used, so a further focus pastes nothing more.
        host.focus();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "hi https://brir.to/a1", host.text() );
    }

    @Test
    public void linkWaitsWhenFieldIsRestartedLeftOrKeyboardShutWithin500Ms()
    {
        KeyboardHost host = host( FullKeyboard.class, NOTES );
        host.longPress( 'g' );
        host.answerCreation( "https://brir.to/d4" );

        // Back in the field and restarted at once: of the two queued pastes, one puts the link in
        host.focus();
        host.focus();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "https://brir.to/d4", host.text() );

        // Back in the field and straight on to another one: that one gets nothing, the field does
        host._field.setText( "" );
        host.longPress( 'g' );
        host.answerCreation( "https://brir.to/e5" );
        host.focus();
        int fieldId = host._field.getId();
        host._field.setId( View.generateViewId() );
        // Leaving for another field inside the 500 ms keeps the link held for the original ID
        // instead of spending it.
        host.focus();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "", host.text() );
        host._field.setId( fieldId );
        host.focus();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "https://brir.to/e5", host.text() );

        // Shut down in the 500 ms: the paste neither runs nor crashes
        host.longPress( 'g' );
        host.answerCreation( "https://brir.to/f6" );
        host.focus();
        // The paste queued by the focus above is still pending on the looper when the service
        // goes.
        host._service.onDestroy();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "https://brir.to/e5", host.text() );
    }

    /**
     * A failed answer after a successful one leaves the earlier link held, unlike the send-key
     * path below.
     */
    @Test
    public void failedCreationFromLongPressKeepsEarlierLink()
    {
        KeyboardHost host = host( FullKeyboard.class, NOTES );
        host.longPress( 'g' );
        host.answerCreation( "https://brir.to/a1" );
        host.longPress( 'g' );
        host.answerCreation( null );

        host.focus();
        host.runFor( Duration.ofSeconds( 1 ) );
        assertEquals( "https://brir.to/a1", host.text() );
    }

    @Test
    public void sendKeyCreatesWithServiceAsListenerAndFailureDropsLink()
    {
        // In the settings app QuickSend opens nothing by itself, so the send key opens the screen
        KeyboardHost host = host( QuickSend.class, "com.android.settings" );
        // In the settings app, starting QuickSend sends no request until the send key is pressed.
        assertEquals( 0, creations( host ) );
        host.press( LatinKeyboardView.KEYCODE_SEND_BRIROTO );
        assertEquals( 321L, lastCreation( host ).getLongExtra( "flags", 0 ) );
        host.answerCreation( "https://brir.to/b2" );
        host.press( LatinKeyboardView.KEYCODE_SEND_BRIROTO );
        host.answerCreation( null );

        host.focus();
        // QuickSend's link needs no wait on the clock, as the next case also shows, so an empty
        // field right after focus means the failure dropped the earlier link.
        assertEquals( "", host.text() );
    }

    @Test
    public void quickSendOpensCreationOnceCommitsLinkAndSwitchesBack()
    {
        KeyboardHost host = host( QuickSend.class, NOTES );
        assertEquals( "keyboard_mini", host.keyboardShown() );
        assertEquals( 321L, lastCreation( host ).getLongExtra( "flags", 0 ) );
        host.focus();
        // A second start of input opens no second creation screen.
        assertEquals( 1, creations( host ) );

        host.answerCreation( "https://brir.to/c3" );
        host.focus();
        assertEquals( "https://brir.to/c3", host.text() );
        assertEquals( 1, host._switchBacks );
        // Every started intent is aimed by package only, so nothing opened by component, such as
        // the first-launch screen, was started.
        assertTrue( host.started().stream().noneMatch( intent -> intent.getComponent() != null ) );
    }

    @Test
    public void quickSendSwitchesBackFromSettingsAfterASecondAndPicksKeyboardInBrirotoApp()
    {
        KeyboardHost settings = host( QuickSend.class, "com.android.settings" );
        // The switch back comes at 1000 ms, not at 999.
        settings.runFor( Duration.ofMillis( 999 ) );
        assertEquals( 0, settings._switchBacks );
        settings.runFor( Duration.ofMillis( 1 ) );
        assertEquals( 1, settings._switchBacks );

        KeyboardHost briroto = host( QuickSend.class, BrirotoApp.PACKAGE );
        assertEquals( "qwerty", briroto.keyboardShown() );
        briroto._field.setInputType( InputType.TYPE_CLASS_PHONE );
        briroto.focus();
        assertEquals( "symbols", briroto.keyboardShown() );
        // Both are non-negative counts, so a sum of zero means no request and no switch back.
        assertEquals( 0, creations( briroto ) + briroto._switchBacks );
    }
}
