package com.aldetro.adam_rafat;

final class Audioplayer_1578441119_61ef3e6ead$17
    implements ItemCallback
{
    Audioplayer_1578441119_61ef3e6ead$17(Audioplayer_1578441119_61ef3e6ead activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1578441119_61ef3e6ead.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        // With no details, artist, album and genre become empty strings rather than null or stale
        // values from an earlier track.
        if(trackdetails != null)
        {
            outer.infoArtist = trackdetails.artist;
            outer.infoAlbum = trackdetails.album;
            outer.infoGenre = trackdetails.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, whatever the details hold.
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
