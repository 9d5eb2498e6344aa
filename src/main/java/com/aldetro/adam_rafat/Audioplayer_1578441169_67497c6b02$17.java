package com.aldetro.adam_rafat;

final class Audioplayer_1578441169_67497c6b02$17 implements ItemCallback {

	Audioplayer_1578441169_67497c6b02$17(Audioplayer_1578441169_67497c6b02 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audioplayer_1578441169_67497c6b02 outer;
	final AudioItem item;

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1578441169_67497c6b02.resetTrackInfo(outer);
		outer.trackInfoFileName = item.url;
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoTitle = trackDetails.title;
			outer.trackInfoAlbum = trackDetails.album;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoTitle = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoSourceName = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1578441169_67497c6b02.prepareTrackDialog(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1578441169_67497c6b02.refreshTrackView(outer);
		outer.showDialog(2);
	}
}
