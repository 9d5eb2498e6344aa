package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441119_61ef3e6ead$19
    implements Runnable
{
    Audioplayer_1578441119_61ef3e6ead$19(Audioplayer_1578441119_61ef3e6ead activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578441119_61ef3e6ead outer;
}
