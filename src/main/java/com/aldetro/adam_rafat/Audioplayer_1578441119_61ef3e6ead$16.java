package com.aldetro.adam_rafat;

final class Audioplayer_1578441119_61ef3e6ead$16
    implements TrackLookup.LookupCallback
{
    Audioplayer_1578441119_61ef3e6ead$16(Audioplayer_1578441119_61ef3e6ead activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        // Hands the result and the item this callback was created for to outer's handleLookupResult.
        Audioplayer_1578441119_61ef3e6ead.handleLookupResult(outer, item, lookupresult);
    }

    @Override
    public final void onLookupError(String message, int code)
    {
        // Only codes -3 and -1 set lookupMessage; every other status is ignored.
        if(code == -3 || code == -1)
            outer.lookupMessage = message;
    }

    final Audioplayer_1578441119_61ef3e6ead outer;
    final AudioItem item;
}
