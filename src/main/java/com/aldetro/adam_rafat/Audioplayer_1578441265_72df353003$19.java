package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441265_72df353003$19 implements Runnable {
    final Audioplayer_1578441265_72df353003 outer;

    Audioplayer_1578441265_72df353003$19(Audioplayer_1578441265_72df353003 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
