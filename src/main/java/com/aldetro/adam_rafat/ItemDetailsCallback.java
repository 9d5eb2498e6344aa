/*
 * Fills the owner's track fields from the details returned for one item, blanking artist, album
 * and label when details is null. It then rebuilds and refreshes the track view and swaps dialog 3
 * for dialog 2.
 */
package com.aldetro.adam_rafat;

final class ItemDetailsCallback implements ItemCallback {
    private final Audioplayer_1578441400_cf7cd49d69 owner;
    private final AudioItem item;

    ItemDetailsCallback(final Audioplayer_1578441400_cf7cd49d69 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails details) {
        owner.removeDialog(3);
        // The reset comes first so that nothing from an earlier track survives.
        Audioplayer_1578441400_cf7cd49d69.resetTrackInfo(owner);
        owner.title = item.title;
        if (details != null) {
            owner.artist = details.artist;
            owner.album  = details.album;
            owner.label  = details.label;
        } else {
            owner.artist = "";
            owner.album  = "";
            owner.label  = "";
        }
        owner.subtitle = "";
        owner.location = item.url;
        Audioplayer_1578441400_cf7cd49d69.prepareTrackDialog(owner);
        // Set before refreshTrackView so the refresh sees the info as loaded.
        owner.trackInfoLoaded = true;
        Audioplayer_1578441400_cf7cd49d69.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
