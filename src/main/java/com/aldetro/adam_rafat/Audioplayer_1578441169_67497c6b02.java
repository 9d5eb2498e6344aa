package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's description. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578441169_67497c6b02 extends Audioplayer_1578441400_cf7cd49d69 {
    String lookupErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoSourceName;
    String trackInfoDescription;
    String trackInfoFileName;
    boolean showingTrackInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578441169_67497c6b02$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441169_67497c6b02 outer, AudioItem item, LookupResult result) {
        outer.dispatchLookupResult(result, new Audioplayer_1578441169_67497c6b02$17(outer, item),
                new Audioplayer_1578441169_67497c6b02$18(outer, item), new Audioplayer_1578441169_67497c6b02$19(outer));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441169_67497c6b02 outer) {
        outer.showingTrackInfo = false;
        outer.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441169_67497c6b02 outer) {
        outer.composeTrackDialog(outer.trackInfoTitle, outer.trackInfoArtist, outer.trackInfoAlbum, outer.trackInfoSourceName, outer.trackInfoDescription, outer.trackInfoFileName);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441169_67497c6b02 outer) {
        outer.showTrackInfo(outer.showingTrackInfo, outer.trackInfoTitle, outer.trackInfoArtist);
    }
}
