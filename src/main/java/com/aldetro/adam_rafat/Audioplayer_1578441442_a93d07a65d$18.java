package com.aldetro.adam_rafat;

/**
 * Fallback that shows track info from the item alone. Every other field is cleared so nothing from
 * an earlier track lingers.
 */
final class Audioplayer_1578441442_a93d07a65d$18 implements Runnable {
    final Audioplayer_1578441442_a93d07a65d owner;
    final AudioItem item;

    Audioplayer_1578441442_a93d07a65d$18(Audioplayer_1578441442_a93d07a65d activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1578441442_a93d07a65d.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoComment = "";
        owner.trackInfoNotes = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1578441442_a93d07a65d.prepareTrackDialog(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1578441442_a93d07a65d.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
