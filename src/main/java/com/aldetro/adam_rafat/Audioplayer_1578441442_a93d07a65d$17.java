package com.aldetro.adam_rafat;

/**
 * Fills the owner's track info fields for one item from the looked-up details, then shows dialog
 * 2.
 */
final class Audioplayer_1578441442_a93d07a65d$17 implements ItemCallback {
    final Audioplayer_1578441442_a93d07a65d owner;
    final AudioItem item;

    Audioplayer_1578441442_a93d07a65d$17(Audioplayer_1578441442_a93d07a65d activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        owner.removeDialog(3);
        Audioplayer_1578441442_a93d07a65d.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackdetails != null) {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoComment = trackdetails.comment;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoComment = "";
        }
        owner.trackInfoNotes = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1578441442_a93d07a65d.prepareTrackDialog(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1578441442_a93d07a65d.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
