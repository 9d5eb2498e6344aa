package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's year. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578441265_72df353003 extends Audioplayer_1578441400_cf7cd49d69 {
    String lookupError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoDialogShown;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578441265_72df353003$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    void handleLookupResult(AudioItem item, LookupResult result) {
        dispatchLookupResult(result, new Audioplayer_1578441265_72df353003$17(this, item),
                new Audioplayer_1578441265_72df353003$18(this, item),
                new Audioplayer_1578441265_72df353003$19(this));
    }

    /** Forgets the previous track's info and its dialog 2. */
    void resetTrackInfo() {
        trackInfoDialogShown = false;
        removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    void prepareTrackDialog() {
        composeTrackDialog(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    /** Shows the current track's info on the screen. */
    void refreshTrackView() {
        showTrackInfo(trackInfoDialogShown, infoTitle, infoArtist);
    }
}
