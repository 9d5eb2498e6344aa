package com.aldetro.adam_rafat;

/**
 * Bound to one item, so each lookup result is routed to outer together with the item it was
 * started for.
 */
final class Audioplayer_1578440970_c7c81121c3$16
        implements TrackLookup.LookupCallback {
    final Audioplayer_1578440970_c7c81121c3 outer;
    final AudioItem item;

    Audioplayer_1578440970_c7c81121c3$16(Audioplayer_1578440970_c7c81121c3 audioplayer,
                                     final AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    /**
     * Fired when the lookup is complete
     */
    @Override
    public final void onLookupResult(LookupResult result) {
        // Process the result
        outer.handleLookupResult(item, result);
    }

    /**
     * Fired when an error occurs during the lookup
     */
    @Override
    public final void onLookupError(String error, int errorCode) {
        // Only codes -3 and -1 store the message in outer.lookupError; any other code is ignored
        // here.
        if (errorCode == -3 || errorCode == -1) {
            outer.lookupError = error;
        }
    }
}
