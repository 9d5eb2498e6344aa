package com.aldetro.adam_rafat;

final class Audioplayer_1578441265_72df353003$18 implements Runnable {
    final Audioplayer_1578441265_72df353003 outer;
    final AudioItem item;

    Audioplayer_1578441265_72df353003$18(Audioplayer_1578441265_72df353003 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track details: only the title and path from the item are filled in.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();



            this.outer.infoTitle = this.item.title;



        // Blanked so values from an earlier lookup are not shown.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.url;
        this.outer.prepareTrackDialog();
        this.outer.trackInfoDialogShown = true;
        this.outer.refreshTrackView();
        this.outer.showDialog(2);
    }
}
