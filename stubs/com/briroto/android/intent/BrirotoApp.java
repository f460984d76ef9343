// Stand-in for the Briroto app's intent library, which can't be had here. It builds the intent that
// opens the Briroto app's creation screen and hands the app's answer, a broadcast, to the listener.
package com.briroto.android.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BrirotoApp
{
    public static final String PACKAGE = "com.briroto.android.briroto";
    public static final String ACTION_CREATE = "com.briroto.android.intent.action.CREATE";

    /**
     * The request names the action that the Briroto app answers with; the answer carries the link
     * under EXTRA_URL, or no link when the creation failed.
     */
    public static final String EXTRA_REPLY_ACTION = "reply_action";
    public static final String EXTRA_URL = "url";

    public interface StatusListener
    {
        void brirotoDoneSending( BrirotoCallbackParams params );

        void brirotoFailedToCreate( BrirotoCallbackParams params );
    }

    private static int _requestCount;

    /**
     * Each request gets its own reply action, so an answer reaches only the listener that asked.
     */
    public static Intent getCreateBrirotoIntent( final Context context, final CreateBrirotoParams params )
    {
        final Recipient recipient = params._recipient;
        String replyAction = ACTION_CREATE + ".REPLY." + ++_requestCount;

        context.registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context receiverContext, Intent answer )
            {
                context.unregisterReceiver( this );
                String url = answer.getStringExtra( EXTRA_URL );
                BrirotoCallbackParams result = new BrirotoCallbackParams( new Recipient[] {
                        Recipient.createNew( recipient._type, recipient._subtype, recipient._id, recipient._name,
                                             url, recipient._returnUrl ) } );
                if ( url != null )
                {
                    params._statusListener.brirotoDoneSending( result );
                }
                else
                {
                    params._statusListener.brirotoFailedToCreate( result );
                }
            }
        }, new IntentFilter( replyAction ), Context.RECEIVER_EXPORTED );

        return new Intent( ACTION_CREATE )
                .setPackage( PACKAGE )
                .putExtra( "flags", params._flags )
                .putExtra( "recipient_type", recipient._type )
                .putExtra( "recipient_subtype", recipient._subtype )
                .putExtra( "recipient_id", recipient._id )
                .putExtra( "recipient_name", recipient._name )
                .putExtra( "return_url", recipient._returnUrl )
                .putExtra( EXTRA_REPLY_ACTION, replyAction );
    }
}
