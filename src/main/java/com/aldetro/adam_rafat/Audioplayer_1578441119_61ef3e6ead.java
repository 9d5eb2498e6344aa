package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's genre. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578441119_61ef3e6ead extends Audioplayer_1578441400_cf7cd49d69 {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578441119_61ef3e6ead$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441119_61ef3e6ead outer, AudioItem item, LookupResult result) {
        outer.dispatchLookupResult(result, new Audioplayer_1578441119_61ef3e6ead$17(outer, item),
                new Audioplayer_1578441119_61ef3e6ead$18(outer, item), new Audioplayer_1578441119_61ef3e6ead$19(outer));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441119_61ef3e6ead outer) {
        outer.showingTrackInfo = false;
        outer.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441119_61ef3e6ead outer) {
        outer.composeTrackDialog(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoGenre, outer.infoComment, outer.infoUrl);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441119_61ef3e6ead outer) {
        outer.showTrackInfo(outer.showingTrackInfo, outer.infoTitle, outer.infoArtist);
    }
}
