package com.aldetro.adam_rafat;

final class Audioplayer_1578441119_61ef3e6ead$18
    implements Runnable
{
    Audioplayer_1578441119_61ef3e6ead$18(Audioplayer_1578441119_61ef3e6ead activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the details callback, but with only title and url known. Artist, album,
        // genre and comment are blanked.
        outer.removeDialog(3);
        Audioplayer_1578441119_61ef3e6ead.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1578441119_61ef3e6ead.prepareTrackDialog(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1578441119_61ef3e6ead.refreshTrackView(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1578441119_61ef3e6ead outer;
    final AudioItem item;
}
