package com.aldetro.adam_rafat;

/**
 * An audio player screen whose track info adds the track's comment. Its lookups report to its own
 * callbacks, $16 to $19.
 */
public class Audioplayer_1578441442_a93d07a65d extends Audioplayer_1578441400_cf7cd49d69 {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoNotes;
    String trackInfoDescription;
    boolean showingTrackInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        return new Audioplayer_1578441442_a93d07a65d$16(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441442_a93d07a65d owner, AudioItem item, LookupResult result) {
        owner.dispatchLookupResult(result, new Audioplayer_1578441442_a93d07a65d$17(owner, item),
                new Audioplayer_1578441442_a93d07a65d$18(owner, item), new Audioplayer_1578441442_a93d07a65d$19(owner));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441442_a93d07a65d owner) {
        owner.showingTrackInfo = false;
        owner.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441442_a93d07a65d owner) {
        owner.composeTrackDialog(owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoComment, owner.trackInfoNotes, owner.trackInfoDescription);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441442_a93d07a65d owner) {
        owner.showTrackInfo(owner.showingTrackInfo, owner.trackInfoTitle, owner.trackInfoArtist);
    }
}
