// Stand-in for the Briroto app's intent library, which can't be had here: what a creation request
// asks for.
package com.briroto.android.intent;

public class CreateBrirotoParams
{
    long _flags;
    Recipient _recipient;
    BrirotoApp.StatusListener _statusListener;

    public void setFlags( long flags )
    {
        _flags = flags;
    }

    public void setRecipient( Recipient recipient )
    {
        _recipient = recipient;
    }

    public void setStatusListener( BrirotoApp.StatusListener statusListener )
    {
        _statusListener = statusListener;
    }
}
