package com.aldetro.adam_rafat;

final class Audioplayer_1578441219_7547caa1a1$17 implements ItemCallback {
	final Audioplayer_1578441219_7547caa1a1 player;
	final AudioItem item;
	
	Audioplayer_1578441219_7547caa1a1$17(
			Audioplayer_1578441219_7547caa1a1 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
		
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details) {
		
		this.player.removeDialog(3);
		Audioplayer_1578441219_7547caa1a1.resetTrackInfo(this.player);
		this.player.editPath = this.item.url;
		// Without details, title, artist and album become empty strings. The comment is cleared in
		// either case.
		if(details != null) {
			this.player.editTitle = details.title;
			this.player.editArtist = details.artist;
			this.player.editAlbum = details.album;
		}
		
		else {
			this.player.editTitle = "";
			this.player.editArtist = "";
			this.player.editAlbum = "";
		}
		
		this.player.editComment = "";
		this.player.editId = this.item.id;
		Audioplayer_1578441219_7547caa1a1.prepareTrackDialog(this.player);
		// Every edit field and editingInfo are set before showDialog(2) runs.
		this.player.editingInfo = true;
		Audioplayer_1578441219_7547caa1a1.refreshTrackView(this.player);
		this.player.showDialog(2);
		
	}

}
