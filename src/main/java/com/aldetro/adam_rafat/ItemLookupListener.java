/*
 * Passes a lookup result, together with its item, to handleLookupResult; on an error it keeps the
 * message only for codes -3 and -1.
 */
package com.aldetro.adam_rafat;

final class ItemLookupListener implements TrackLookup.LookupCallback {
    private final Audioplayer_1578441400_cf7cd49d69 owner;
    private final AudioItem item;

    ItemLookupListener(final Audioplayer_1578441400_cf7cd49d69 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        Audioplayer_1578441400_cf7cd49d69.handleLookupResult(owner, item, result);
    }

    @Override
    public final void onLookupError(String msg, int errorCode) {
        // Other error codes are dropped and leave lookupMessage unchanged.
        if ( errorCode == -3 ||
                errorCode == -1 ) {
            owner.lookupMessage = msg;
        }
    }
}
