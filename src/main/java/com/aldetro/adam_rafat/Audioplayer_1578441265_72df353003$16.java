package com.aldetro.adam_rafat;

/**
 * Lookup callback for one item; a successful result goes to the outer handler together with that
 * item.
 */
final class Audioplayer_1578441265_72df353003$16 implements TrackLookup.LookupCallback {
    final Audioplayer_1578441265_72df353003 outer;
    final AudioItem item;

    Audioplayer_1578441265_72df353003$16(Audioplayer_1578441265_72df353003 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        this.outer.handleLookupResult(this.item, result);
    }

    @Override
    public final void onLookupError(String error, int code) {
        // Only these two codes record the error text; other error codes are dropped.
        if (code == -3 || code == -1) {


            this.outer.lookupError = error;



        }
    }
}
