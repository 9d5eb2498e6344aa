package com.aldetro.adam_rafat;

final class Audioplayer_1578441082_5e44bc1826$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1578441082_5e44bc1826 activity;

    Audioplayer_1578441082_5e44bc1826$18(final Audioplayer_1578441082_5e44bc1826 activity, final AudioItem anAudioItem) {
        this.activity = activity;
        item = anAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1578441082_5e44bc1826.resetTrackInfo(activity);
        // Only title and URL are known here, so every other info field is blanked.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1578441082_5e44bc1826.prepareTrackDialog(activity);
        activity.infoReady = true;
        // As in the details callback, refreshTrackView runs once the info fields are filled.
        Audioplayer_1578441082_5e44bc1826.refreshTrackView(activity);
        activity.showDialog(2);
    }
}
