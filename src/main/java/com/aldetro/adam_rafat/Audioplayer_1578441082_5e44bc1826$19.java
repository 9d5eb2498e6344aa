package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441082_5e44bc1826$19 implements Runnable {

    final Audioplayer_1578441082_5e44bc1826 activity;

    Audioplayer_1578441082_5e44bc1826$19(final Audioplayer_1578441082_5e44bc1826 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast, and no info dialog follows.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
