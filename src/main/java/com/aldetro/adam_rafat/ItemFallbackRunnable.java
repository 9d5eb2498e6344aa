/*
 * Fills the owner's track fields for an item that has no details, setting only title and location
 * and blanking the rest. It then refreshes the view and swaps dialog 3 for dialog 2, as
 * ItemDetailsCallback does.
 */
package com.aldetro.adam_rafat;

final class ItemFallbackRunnable implements Runnable {
    private final Audioplayer_1578441400_cf7cd49d69 owner;
    private final AudioItem item;

    ItemFallbackRunnable(final Audioplayer_1578441400_cf7cd49d69 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1578441400_cf7cd49d69.resetTrackInfo(owner);
        owner.title    = item.title;
        owner.artist   = "";
        owner.album    = "";
        owner.label    = "";
        owner.subtitle = "";
        owner.location = item.url;
        Audioplayer_1578441400_cf7cd49d69.prepareTrackDialog(owner);
        // Marked as loaded before the refresh, so even this sparse info counts as loaded.
        owner.trackInfoLoaded = true;
        // As in ItemDetailsCallback, the view is refreshed once the fields are filled.
        Audioplayer_1578441400_cf7cd49d69.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
