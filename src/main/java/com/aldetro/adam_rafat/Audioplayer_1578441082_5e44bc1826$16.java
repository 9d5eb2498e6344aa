package com.aldetro.adam_rafat;

final class Audioplayer_1578441082_5e44bc1826$16 implements TrackLookup.LookupCallback {

    final AudioItem item;
    final Audioplayer_1578441082_5e44bc1826 activity;

    Audioplayer_1578441082_5e44bc1826$16(final Audioplayer_1578441082_5e44bc1826 activity, final AudioItem anAudioItem) {
        this.activity = activity;
        item = anAudioItem;
    }

    @Override
    public final void onLookupResult(final LookupResult result) {
        // The lookup result is handed back to the activity together with the item it was requested
        // for.
        Audioplayer_1578441082_5e44bc1826.handleLookupResult(activity, item, result);
    }

    @Override
    public final void onLookupError(String message, final int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (code == -3 || code == -1) {
            activity.lookupMessage = message;
            return;
        }
    }
}
