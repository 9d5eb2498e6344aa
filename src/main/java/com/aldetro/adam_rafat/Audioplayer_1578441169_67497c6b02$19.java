package com.aldetro.adam_rafat;

import android.widget.Toast;

final class Audioplayer_1578441169_67497c6b02$19 implements Runnable {

	Audioplayer_1578441169_67497c6b02$19(Audioplayer_1578441169_67497c6b02 outer) {
		this.outer = outer;
	}
	final Audioplayer_1578441169_67497c6b02 outer;

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not remain open.
		outer.removeDialog(3);
		Toast.makeText(
			outer, 
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
