package com.aldetro.adam_rafat;

final class Audioplayer_1578441265_72df353003$17 implements ItemCallback {
    final Audioplayer_1578441265_72df353003 outer;
    final AudioItem item;

    Audioplayer_1578441265_72df353003$17(Audioplayer_1578441265_72df353003 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown with the lookup result.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();

            // The title always comes from the item, even when details were found.
            this.outer.infoTitle = this.item.title;



        if (trackDetails != null) {
            this.outer.infoArtist = trackDetails.artist;
            this.outer.infoAlbum = trackDetails.album;
            this.outer.infoYear = trackDetails.year;
        } else {
            // Null details blank these fields, so values from an earlier lookup do not carry over.
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.url;
        this.outer.prepareTrackDialog();
        // The flag is set before the dialog is shown.
        this.outer.trackInfoDialogShown = true;
        this.outer.refreshTrackView();
        this.outer.showDialog(2);
    }
}
