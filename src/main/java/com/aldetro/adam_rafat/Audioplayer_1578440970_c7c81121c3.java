package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's genre. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578440970_c7c81121c3 extends Audioplayer_1578441400_cf7cd49d69 {
    String lookupError;
    String trackTitle;
    String trackPerformer;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578440970_c7c81121c3$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    void handleLookupResult(AudioItem item, LookupResult result) {
        dispatchLookupResult(result, new Audioplayer_1578440970_c7c81121c3$17(this, item),
                new Audioplayer_1578440970_c7c81121c3$18(this, item),
                new Audioplayer_1578440970_c7c81121c3$19(this));
    }

    /** Forgets the previous track's info and its dialog 2. */
    void resetTrackInfo() {
        trackInfoLoaded = false;
        removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    void prepareTrackDialog() {
        composeTrackDialog(trackTitle, trackPerformer, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    /** Shows the current track's info on the screen. */
    void refreshTrackView() {
        showTrackInfo(trackInfoLoaded, trackTitle, trackPerformer);
    }
}
