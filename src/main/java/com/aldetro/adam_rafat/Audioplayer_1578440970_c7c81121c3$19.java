package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578440970_c7c81121c3$19
        implements Runnable {
    final Audioplayer_1578440970_c7c81121c3 outer;

    Audioplayer_1578440970_c7c81121c3$19(Audioplayer_1578440970_c7c81121c3 audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. trackInfoLoaded and the track fields are left
        // unchanged.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
