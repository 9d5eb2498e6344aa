package com.aldetro.adam_rafat;

final class Audioplayer_1578441169_67497c6b02$16 implements TrackLookup.LookupCallback {

	Audioplayer_1578441169_67497c6b02$16(Audioplayer_1578441169_67497c6b02 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audioplayer_1578441169_67497c6b02 outer;
	final AudioItem item;

	@Override
	public final void onLookupResult(LookupResult lookupResult) {
		Audioplayer_1578441169_67497c6b02.handleLookupResult(outer, item, lookupResult);
	}

	@Override
	public final void onLookupError(String logMessage, int errorCode) {
		// Only error codes -3 and -1 store the message; all other codes are ignored.
		if (errorCode == -3
		|| (errorCode == -1)) {
			outer.lookupErrorMessage = logMessage;
		}
	}
}
