package com.aldetro.adam_rafat;

/**
 * Callback tied to one item: results go to the owner with that item. Other status codes leave
 * lookupMessage unchanged.
 */
final class Audioplayer_1578441442_a93d07a65d$16 implements TrackLookup.LookupCallback {
    final Audioplayer_1578441442_a93d07a65d owner;
    final AudioItem item;

    Audioplayer_1578441442_a93d07a65d$16(Audioplayer_1578441442_a93d07a65d activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult) {
        Audioplayer_1578441442_a93d07a65d.handleLookupResult(owner, item, lookupresult);
    }

    @Override
    public final void onLookupError(String message, int code) {
        // Only codes -3 and -1 keep the message
        if (code == -3 || code == -1) {
            owner.lookupMessage = message;
        }
    }
}
