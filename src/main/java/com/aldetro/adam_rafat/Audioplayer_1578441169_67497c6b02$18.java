package com.aldetro.adam_rafat;

final class Audioplayer_1578441169_67497c6b02$18 implements Runnable {

	Audioplayer_1578441169_67497c6b02$18(Audioplayer_1578441169_67497c6b02 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audioplayer_1578441169_67497c6b02 outer;
	final AudioItem item;

	@Override
	public final void run() {
		// Like the item callback, but without track details: all detail fields are blanked.
		outer.removeDialog(3);
		Audioplayer_1578441169_67497c6b02.resetTrackInfo(outer);
		outer.trackInfoFileName = item.url;
		outer.trackInfoArtist = "";
		outer.trackInfoTitle = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoSourceName = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1578441169_67497c6b02.prepareTrackDialog(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1578441169_67497c6b02.refreshTrackView(outer);
		outer.showDialog(2);
	}
}
