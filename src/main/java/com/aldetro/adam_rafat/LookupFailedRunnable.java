/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner as
 * its context.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

final class LookupFailedRunnable implements Runnable {
    private final Audioplayer_1578441400_cf7cd49d69 owner;

    LookupFailedRunnable(final Audioplayer_1578441400_cf7cd49d69 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
