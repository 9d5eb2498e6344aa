package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's address and id. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578441219_7547caa1a1 extends Audioplayer_1578441400_cf7cd49d69 {
    String lookupError;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    String editPath;
    String editId;
    boolean editingInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578441219_7547caa1a1$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441219_7547caa1a1 player, AudioItem item, LookupResult result) {
        player.dispatchLookupResult(result, new Audioplayer_1578441219_7547caa1a1$17(player, item),
                new Audioplayer_1578441219_7547caa1a1$18(player, item), new Audioplayer_1578441219_7547caa1a1$19(player));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441219_7547caa1a1 player) {
        player.editingInfo = false;
        player.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441219_7547caa1a1 player) {
        player.composeTrackDialog(player.editTitle, player.editArtist, player.editAlbum, player.editComment, player.editPath, player.editId);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441219_7547caa1a1 player) {
        player.showTrackInfo(player.editingInfo, player.editTitle, player.editArtist);
    }
}
