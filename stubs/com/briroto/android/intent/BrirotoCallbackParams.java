// Stand-in for the Briroto app's intent library, which can't be had here: the Briroto app's answer.
package com.briroto.android.intent;

public class BrirotoCallbackParams
{
    private final Recipient[] _recipients;

    BrirotoCallbackParams( Recipient[] recipients )
    {
        _recipients = recipients;
    }

    public Recipient[] getRecipients()
    {
        return _recipients;
    }
}
