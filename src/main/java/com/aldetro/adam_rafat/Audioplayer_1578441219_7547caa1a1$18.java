package com.aldetro.adam_rafat;

final class Audioplayer_1578441219_7547caa1a1$18 implements Runnable {
	final Audioplayer_1578441219_7547caa1a1 player;
	final AudioItem item;
	
	Audioplayer_1578441219_7547caa1a1$18(
			Audioplayer_1578441219_7547caa1a1 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
		
	}
	
	@Override
	public final void run() {

		this.player.removeDialog(3);
		Audioplayer_1578441219_7547caa1a1.resetTrackInfo(this.player);
		this.player.editPath = this.item.url;
		// No details are available here, so every text field starts empty. Only the path and id
		// come from the item.
		this.player.editTitle = "";
		this.player.editArtist = "";
		this.player.editAlbum = "";
		this.player.editComment = "";
		this.player.editId = this.item.id;
		Audioplayer_1578441219_7547caa1a1.prepareTrackDialog(this.player);
		this.player.editingInfo = true;
		// As in the details callback, refreshTrackView runs once the fields are set and editingInfo is
		// true.
		Audioplayer_1578441219_7547caa1a1.refreshTrackView(this.player);
		this.player.showDialog(2);
		
	}
}
