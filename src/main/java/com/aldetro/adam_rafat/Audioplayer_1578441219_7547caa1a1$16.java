package com.aldetro.adam_rafat;

final class Audioplayer_1578441219_7547caa1a1$16 implements TrackLookup.LookupCallback {
	final Audioplayer_1578441219_7547caa1a1 player;
	final AudioItem item;
	
	Audioplayer_1578441219_7547caa1a1$16(
			Audioplayer_1578441219_7547caa1a1 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
		
	}
	
	@Override
	public final void onLookupResult(LookupResult result) {
			// Passes the item captured at construction together with the result.
			Audioplayer_1578441219_7547caa1a1.handleLookupResult(
					this.player, this.item, result);
		
	}

	@Override
	public final void onLookupError(String error, int status) {
		
		// Only statuses -3 and -1 record the error. All other statuses are ignored.
		if(status != -3
		&& status != -1) {
			return;
		}
		
		this.player.lookupError = error;
		
	}

}
