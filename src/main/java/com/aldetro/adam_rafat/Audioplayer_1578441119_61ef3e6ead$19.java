package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441119_61ef3e6ead$19
    implements Runnable
{
    Audioplayer_1578441119_61ef3e6ead$19(Audioplayer_1578441119_61ef3e6ead audioplayer_1578441119_61ef3e6ead)
    {
        outer = audioplayer_1578441119_61ef3e6ead;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1578441119_61ef3e6ead outer;
}
