package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441442_a93d07a65d$19 implements Runnable {
    final Audioplayer_1578441442_a93d07a65d owner;

    Audioplayer_1578441442_a93d07a65d$19(Audioplayer_1578441442_a93d07a65d activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
