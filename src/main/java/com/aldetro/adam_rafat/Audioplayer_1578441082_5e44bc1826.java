package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's genre. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578441082_5e44bc1826 extends Audioplayer_1578441400_cf7cd49d69 {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean infoReady;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578441082_5e44bc1826$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441082_5e44bc1826 activity, AudioItem item, LookupResult result) {
        activity.dispatchLookupResult(result, new Audioplayer_1578441082_5e44bc1826$17(activity, item),
                new Audioplayer_1578441082_5e44bc1826$18(activity, item), new Audioplayer_1578441082_5e44bc1826$19(activity));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441082_5e44bc1826 activity) {
        activity.infoReady = false;
        activity.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441082_5e44bc1826 activity) {
        activity.composeTrackDialog(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441082_5e44bc1826 activity) {
        activity.showTrackInfo(activity.infoReady, activity.infoTitle, activity.infoArtist);
    }
}
