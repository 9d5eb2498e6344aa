package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441219_7547caa1a1$19 implements Runnable {
	final Audioplayer_1578441219_7547caa1a1 player;
	
	Audioplayer_1578441219_7547caa1a1$19(
			Audioplayer_1578441219_7547caa1a1 player) {
		this.player = player;
		
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast is shown, so it does not stay open after the
		// failure.
		this.player.removeDialog(3);
		Toast.makeText(this.player,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		
	}
}
