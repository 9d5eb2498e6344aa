package com.aldetro.adam_rafat;

final class Audioplayer_1578441082_5e44bc1826$17 implements ItemCallback {

    final AudioItem item;
    final Audioplayer_1578441082_5e44bc1826 activity;

    Audioplayer_1578441082_5e44bc1826$17(final Audioplayer_1578441082_5e44bc1826 activity, final AudioItem anAudioItem) {
        this.activity = activity;
        item = anAudioItem;
    }

    @Override
    public final void onTrackDetails(final TrackDetails details) {
        activity.removeDialog(3);
        Audioplayer_1578441082_5e44bc1826.resetTrackInfo(activity);
        // Title and URL always come from the item, even when no details were found.
        activity.infoTitle = item.title;
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoGenre = details.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1578441082_5e44bc1826.prepareTrackDialog(activity);
        // infoReady is set only after every info field is filled, just before dialog 2 is shown.
        activity.infoReady = true;
        Audioplayer_1578441082_5e44bc1826.refreshTrackView(activity);
        activity.showDialog(2);
    }
}
