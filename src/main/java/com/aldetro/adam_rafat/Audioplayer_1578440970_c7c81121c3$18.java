package com.aldetro.adam_rafat;

final class Audioplayer_1578440970_c7c81121c3$18
        implements Runnable {
    final Audioplayer_1578440970_c7c81121c3 outer;
    final AudioItem item;

    Audioplayer_1578440970_c7c81121c3$18(Audioplayer_1578440970_c7c81121c3 audioplayer,
                                     final AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same dialog ids as $17: 3 is removed, then 2 is shown at the end.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        outer.trackPerformer = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.prepareTrackDialog();
        outer.trackInfoLoaded = true;
        // Called once the track fields are set and trackInfoLoaded is true, as in $17.
        outer.refreshTrackView();
        // Display track information options dialog
        outer.showDialog(2);
    }
}
