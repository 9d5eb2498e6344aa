/*
 * Builds and shows the track-info dialog for a tapped track. The grid, lookup and dialog handling
 * come from Audioplayer_1578441400_cf7cd49d69. The inherited tap handler gets its listener from
 * lookupCallback, and ItemLookupListener passes each result through handleLookupResult to the base
 * dispatcher. That dispatcher runs ItemDetailsCallback on a match, ItemFallbackRunnable on no
 * match and LookupFailedRunnable otherwise. Both success paths clear the old info, fill the
 * trackInfo fields from the item and the details, compose dialog 2's text, refresh the track line
 * and then show dialog 2, in that order.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's description. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578441169_67497c6b02 extends Audioplayer_1578441400_cf7cd49d69 {
    /**
     * Holds the log message of the latest lookup error whose code was -3 or -1; other codes leave
     * the previous value in place.
     */
    String lookupErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    /**
     * Both success paths set this to an empty string, so composeTrackDialog always leaves it out
     * of dialog 2.
     */
    String trackInfoSourceName;
    String trackInfoDescription;
    String trackInfoFileName;
    /**
     * True only once the fields describe a whole track; while it is false, refreshTrackView blanks
     * the track line.
     */
    boolean showingTrackInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // Overrides the base factory, so the inherited tap handler sends this screen's lookups to
        // its own nested classes rather than to the base ones.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441169_67497c6b02 outer, AudioItem item, LookupResult result) {
        // New callbacks tied to this item are built for every result, and dispatchLookupResult
        // runs exactly one of the three.
        outer.dispatchLookupResult(result, new ItemDetailsCallback(outer, item),
                new ItemFallbackRunnable(outer, item), new LookupFailedRunnable(outer));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441169_67497c6b02 outer) {
        outer.showingTrackInfo = false;
        // An Activity keeps a managed dialog after it is first created, so removing dialog 2 makes
        // the next showDialog(2) call onCreateDialog again and read the new trackDialogText.
        outer.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441169_67497c6b02 outer) {
        // Empty fields are skipped and the rest are joined with newlines. For title "Song", artist
        // "", album "LP", source "", description "Live" and file "a.mp3", the dialog shows four
        // lines: Song, LP, Live, a.mp3.
        outer.composeTrackDialog(outer.trackInfoTitle, outer.trackInfoArtist, outer.trackInfoAlbum, outer.trackInfoSourceName, outer.trackInfoDescription, outer.trackInfoFileName);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441169_67497c6b02 outer) {
        // Only the title and artist reach the track line, joined by " - ". With title "Song" and
        // an empty artist the line reads just "Song".
        outer.showTrackInfo(outer.showingTrackInfo, outer.trackInfoTitle, outer.trackInfoArtist);
    }

    /**
     * Lookup listener bound to one tapped item, so that a result can be paired with the item it
     * belongs to.
     */
    static final class ItemLookupListener implements TrackLookup.LookupCallback {

        ItemLookupListener(Audioplayer_1578441169_67497c6b02 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        final Audioplayer_1578441169_67497c6b02 outer;
        final AudioItem item;

        @Override
        public final void onLookupResult(LookupResult lookupResult) {
            Audioplayer_1578441169_67497c6b02.handleLookupResult(outer, item, lookupResult);
        }

        @Override
        public final void onLookupError(String logMessage, int errorCode) {
            // Only error codes -3 and -1 store the message; all other codes are ignored.
            if (errorCode == -3
            || (errorCode == -1)) {
                outer.lookupErrorMessage = logMessage;
            }
        }
    }

    static final class ItemDetailsCallback implements ItemCallback {

        ItemDetailsCallback(Audioplayer_1578441169_67497c6b02 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        final Audioplayer_1578441169_67497c6b02 outer;
        final AudioItem item;

        @Override
        public final void onTrackDetails(TrackDetails trackDetails) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // Runs before any field changes, so the flag stays false while the fields are only
            // partly updated.
            Audioplayer_1578441169_67497c6b02.resetTrackInfo(outer);
            // The item's url becomes the file name, which is the last line of dialog 2.
            outer.trackInfoFileName = item.url;
            // Null details still lead to a dialog; title, artist and album are blanked so that
            // values from the previous track do not remain.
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
            // The description always comes from the item and never from the looked-up details.
            outer.trackInfoDescription = item.description;
            // Must come after every field is assigned and before showDialog(2), because
            // onCreateDialog reads trackDialogText when it builds the dialog.
            Audioplayer_1578441169_67497c6b02.prepareTrackDialog(outer);
            outer.showingTrackInfo = true;
            // Runs after the flag becomes true; if it ran earlier, the track line would be
            // blanked.
            Audioplayer_1578441169_67497c6b02.refreshTrackView(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the lookup finds no match, and shows only the item's url and
     * description.
     */
    static final class ItemFallbackRunnable implements Runnable {

        ItemFallbackRunnable(Audioplayer_1578441169_67497c6b02 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        final Audioplayer_1578441169_67497c6b02 outer;
        final AudioItem item;

        @Override
        public final void run() {
            // Like the item callback, but without track details: all detail fields are blanked.
            outer.removeDialog(3);
            Audioplayer_1578441169_67497c6b02.resetTrackInfo(outer);
            outer.trackInfoFileName = item.url;
            outer.trackInfoArtist = "";
            outer.trackInfoTitle = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoSourceName = "";
            outer.trackInfoDescription = item.description;
            Audioplayer_1578441169_67497c6b02.prepareTrackDialog(outer);
            outer.showingTrackInfo = true;
            Audioplayer_1578441169_67497c6b02.refreshTrackView(outer);
            outer.showDialog(2);
        }
    }

    static final class LookupFailedRunnable implements Runnable {

        LookupFailedRunnable(Audioplayer_1578441169_67497c6b02 outer) {
            this.outer = outer;
        }
        final Audioplayer_1578441169_67497c6b02 outer;

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast so it does not remain open.
            outer.removeDialog(3);
            // Dialog 2 and the track info fields are left untouched here, so whatever the screen
            // showed before the tap stays in place.
            Toast.makeText(
                outer, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
            ).show();
        }
    }
}
