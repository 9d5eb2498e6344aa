package com.aldetro.adam_rafat;

final class Audioplayer_1578441119_61ef3e6ead$16
    implements TrackLookup.LookupCallback
{
    Audioplayer_1578441119_61ef3e6ead$16(Audioplayer_1578441119_61ef3e6ead audioplayer_1578441119_61ef3e6ead, AudioItem audioitem)
    {
        outer = audioplayer_1578441119_61ef3e6ead;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        // Hands the result and the item this callback was created for to outer's access$3300.
        Audioplayer_1578441119_61ef3e6ead.access$3300(outer, item, lookupresult);
    }

    @Override
    public final void onLookupError(String s, int i)
    {
        // Only codes -3 and -1 set lookupMessage; every other status is ignored.
        if(i == -3 || i == -1)
            outer.lookupMessage = s;
    }

    final Audioplayer_1578441119_61ef3e6ead outer;
    final AudioItem item;
}
