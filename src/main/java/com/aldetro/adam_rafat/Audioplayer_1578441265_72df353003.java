/*
 * Fills and shows the track-info dialog for a tapped track; this screen adds the looked-up year
 * and takes the title from the item. Unlike the sibling screens, its helpers are instance methods
 * called through the outer reference. Taps reach ItemLookupListener through lookupCallback, and
 * handleLookupResult lets the inherited dispatcher choose the details callback, the no-match
 * fallback or the failure toast. Both success paths reset the flag and dialog 2, refill the info
 * fields, compose the dialog text, refresh the track line and show dialog 2, in that order.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's year. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578441265_72df353003 extends Audioplayer_1578441400_cf7cd49d69 {
    /**
     * Keeps the latest error text reported with code -3 or -1.
     */
    String lookupError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * Filled from the details on a match and blanked otherwise; it is the fourth line of dialog 2
     * when it is not empty.
     */
    String infoYear;
    /**
     * Set to an empty string on both success paths, so it never shows in dialog 2.
     */
    String infoComment;
    String infoPath;
    /**
     * While false, refreshTrackView blanks the track line; both success paths set it to true just
     * before refreshing.
     */
    boolean trackInfoDialogShown;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // This override is what routes the inherited tap handler to this screen's nested
        // callbacks.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    void handleLookupResult(AudioItem item, LookupResult result) {
        // Fresh callbacks are built for every result, each bound to the tapped item.
        dispatchLookupResult(result, new ItemDetailsCallback(this, item),
                new ItemFallbackRunnable(this, item),
                new LookupFailedRunnable(this));
    }

    /** Forgets the previous track's info and its dialog 2. */
    void resetTrackInfo() {
        trackInfoDialogShown = false;
        // Android keeps dialog 2 once created; removing it makes the next showDialog(2) rebuild it
        // from the new text.
        removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    void prepareTrackDialog() {
        // Empty fields are dropped and the rest joined by newlines. For title "T", artist "",
        // album "", year "1999", comment "" and path "t.mp3", the text is T, 1999 and t.mp3 on
        // three lines.
        composeTrackDialog(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    /** Shows the current track's info on the screen. */
    void refreshTrackView() {
        // Only the title and artist go to the track line, so the year and path never appear there.
        showTrackInfo(trackInfoDialogShown, infoTitle, infoArtist);
    }

    /**
     * Lookup callback for one item; a successful result goes to the outer handler together with that
     * item.
     */
    static final class ItemLookupListener implements TrackLookup.LookupCallback {
        final Audioplayer_1578441265_72df353003 outer;
        final AudioItem item;

        ItemLookupListener(Audioplayer_1578441265_72df353003 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLookupResult(LookupResult result) {
            // Calls the outer screen's instance method, passing the item captured at tap time.
            this.outer.handleLookupResult(this.item, result);
        }

        @Override
        public final void onLookupError(String error, int code) {
            // Only these two codes record the error text; other error codes are dropped.
            if (code == -3 || code == -1) {


                // Progress dialog 3 is not removed on this path.
                this.outer.lookupError = error;



            }
        }
    }

    static final class ItemDetailsCallback implements ItemCallback {
        final Audioplayer_1578441265_72df353003 outer;
        final AudioItem item;

        ItemDetailsCallback(Audioplayer_1578441265_72df353003 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails trackDetails) {
            // Dialog 3 is removed before dialog 2 is shown with the lookup result.
            this.outer.removeDialog(3);
            // Clears the flag and removes the cached dialog 2 before the fields change.
            this.outer.resetTrackInfo();

                // The title always comes from the item, even when details were found.
                this.outer.infoTitle = this.item.title;



            if (trackDetails != null) {
                this.outer.infoArtist = trackDetails.artist;
                this.outer.infoAlbum = trackDetails.album;
                // The year is the only field here that differs from the sibling screens.
                this.outer.infoYear = trackDetails.year;
            } else {
                // Null details blank these fields, so values from an earlier lookup do not carry over.
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            this.outer.infoComment = "";
            // The path always comes from the item's url.
            this.outer.infoPath = this.item.url;
            // Must precede showDialog(2), because onCreateDialog reads the composed
            // trackDialogText.
            this.outer.prepareTrackDialog();
            // The flag is set before the dialog is shown.
            this.outer.trackInfoDialogShown = true;
            this.outer.refreshTrackView();
            // Builds dialog 2 anew, because resetTrackInfo removed the earlier one.
            this.outer.showDialog(2);
        }
    }

    /**
     * Run on the UI thread when the lookup finds no match.
     */
    static final class ItemFallbackRunnable implements Runnable {
        final Audioplayer_1578441265_72df353003 outer;
        final AudioItem item;

        ItemFallbackRunnable(Audioplayer_1578441265_72df353003 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback with no track details: only the title and path from the item are filled in.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfo();



                this.outer.infoTitle = this.item.title;



            // Blanked so values from an earlier lookup are not shown.
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            // Set last, like in the details callback, just before the text is composed.
            this.outer.infoPath = this.item.url;
            this.outer.prepareTrackDialog();
            this.outer.trackInfoDialogShown = true;
            this.outer.refreshTrackView();
            this.outer.showDialog(2);
        }
    }

    static final class LookupFailedRunnable implements Runnable {
        final Audioplayer_1578441265_72df353003 outer;

        LookupFailedRunnable(Audioplayer_1578441265_72df353003 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Closes the progress dialog; the info fields and the track line keep their earlier
            // values.
            this.outer.removeDialog(3);
            // No info dialog is shown on this path.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
