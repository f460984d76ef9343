// Stand-in for the Briroto app's intent library, which can't be had here: whom a Briroto goes to, and
// the link that the Briroto app made for them.
package com.briroto.android.intent;

public class Recipient
{
    final String _type;
    final String _subtype;
    final String _id;
    final String _name;
    final String _url;
    final boolean _returnUrl;

    private Recipient( String type, String subtype, String id, String name, String url, boolean returnUrl )
    {
        _type = type;
        _subtype = subtype;
        _id = id;
        _name = name;
        _url = url;
        _returnUrl = returnUrl;
    }

    public static Recipient createNew( String type, String subtype, String id, String name, String url,
                                       boolean returnUrl )
    {
        return new Recipient( type, subtype, id, name, url, returnUrl );
    }

    public String getUrl()
    {
        return _url;
    }
}
