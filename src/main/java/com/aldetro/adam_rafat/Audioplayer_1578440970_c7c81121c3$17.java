package com.aldetro.adam_rafat;

final class Audioplayer_1578440970_c7c81121c3$17 implements ItemCallback {

    final Audioplayer_1578440970_c7c81121c3 outer;
    final AudioItem item;

    Audioplayer_1578440970_c7c81121c3$17(Audioplayer_1578440970_c7c81121c3 audioplayer,
                                     final AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Uses the same dialog ids as $18: 3 is removed before 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if (details != null) {
            // Set the performer field for the current item to match the one in the
            // retrieved details
            outer.trackPerformer = details.artist;
            outer.trackAlbum = details.album;
            outer.trackGenre = details.genre;
        } else {
            // With no details the fields are set to empty strings, not null.
            outer.trackPerformer = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.prepareTrackDialog();
        outer.trackInfoLoaded = true;
        // Runs after the track fields are set and trackInfoLoaded is true, as in $18.
        outer.refreshTrackView();

        // Display track information options dialog
        outer.showDialog(2);
    }
}
