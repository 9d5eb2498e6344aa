/*
 * Shows track information for an AudioItem once a lookup for it completes. lookupCallback binds a
 * listener to the item, and its result goes to handleLookupResult. That method gives
 * dispatchLookupResult three handlers for the item: a details callback, a fallback that knows only
 * the item, and a failure toast. Both successful paths work on the screen's fields in one order:
 * close dialog 3, reset, fill the track fields, compose dialog 2, set trackInfoLoaded, refresh the
 * view, then show dialog 2.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's genre. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578440970_c7c81121c3 extends Audioplayer_1578441400_cf7cd49d69 {
    /**
     * Written only by ItemLookupListener.onLookupError in this class, and never cleared here.
     */
    String lookupError;
    /**
     * The track fields stay null until a successful path first runs. After that, each path
     * overwrites all six, so no value from an earlier track survives.
     */
    String trackTitle;
    String trackPerformer;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // A new listener is made for each request, so a late result is still shown with the item
        // it was asked for.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    void handleLookupResult(AudioItem item, LookupResult result) {
        // Fresh handlers are built for every result, each bound to the same item.
        dispatchLookupResult(result, new ItemDetailsCallback(this, item),
                new ItemFallbackRunnable(this, item),
                new LookupFailedRunnable(this));
    }

    /** Forgets the previous track's info and its dialog 2. */
    void resetTrackInfo() {
        // The flag goes false before the fields change, so it never claims loaded info while the
        // fields are half rewritten.
        trackInfoLoaded = false;
        removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    void prepareTrackDialog() {
        // Reads the fields when called, so it must run after all six are set; they are passed as
        // title, performer, album, genre, comment, url.
        composeTrackDialog(trackTitle, trackPerformer, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    /** Shows the current track's info on the screen. */
    void refreshTrackView() {
        // Only the flag, the title and the performer reach the screen; album, genre, comment and
        // url appear only in dialog 2.
        showTrackInfo(trackInfoLoaded, trackTitle, trackPerformer);
    }

    /**
     * Bound to one item, so each lookup result is routed to outer together with the item it was
     * started for.
     */
    static final class ItemLookupListener
            implements TrackLookup.LookupCallback {
        /**
         * Both are final and set once, so one listener always reports for the same screen and
         * item.
         */
        final Audioplayer_1578440970_c7c81121c3 outer;
        final AudioItem item;

        ItemLookupListener(Audioplayer_1578440970_c7c81121c3 audioplayer,
                           final AudioItem item) {
            outer = audioplayer;
            this.item = item;
        }

        /**
         * Fired when the lookup is complete
         */
        @Override
        public final void onLookupResult(LookupResult result) {
            // Process the result
            outer.handleLookupResult(item, result);
        }

        /**
         * Fired when an error occurs during the lookup
         */
        @Override
        public final void onLookupError(String error, int errorCode) {
            // Only codes -3 and -1 store the message in outer.lookupError; any other code is ignored
            // here.
            if (errorCode == -3 || errorCode == -1) {
                outer.lookupError = error;
            }
        }
    }

    /**
     * Handles the details path. The details may be null, and the callback then fills the same
     * blanks as the fallback for artist, album and genre.
     */
    static final class ItemDetailsCallback implements ItemCallback {

        final Audioplayer_1578440970_c7c81121c3 outer;
        final AudioItem item;

        ItemDetailsCallback(Audioplayer_1578440970_c7c81121c3 audioplayer,
                            final AudioItem item) {
            outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // Uses the same dialog ids as ItemFallbackRunnable: 3 is removed before 2 is shown.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            // The title always comes from the item, never from the details.
            outer.trackTitle = item.title;
            if (details != null) {
                // Set the performer field for the current item to match the one in the
                // retrieved details
                outer.trackPerformer = details.artist;
                outer.trackAlbum = details.album;
                outer.trackGenre = details.genre;
            } else {
                // With no details the fields are set to empty strings, not null.
                outer.trackPerformer = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }

            outer.trackComment = "";
            // The url likewise comes from the item, whatever the details hold.
            outer.trackUrl = item.url;
            outer.prepareTrackDialog();
            outer.trackInfoLoaded = true;
            // Runs after the track fields are set and trackInfoLoaded is true, as in
            // ItemFallbackRunnable.
            outer.refreshTrackView();

            // Display track information options dialog
            outer.showDialog(2);
        }
    }

    /**
     * Runs when only the item is known. It repeats the details callback step for step, with every
     * detail field blank.
     */
    static final class ItemFallbackRunnable
            implements Runnable {
        final Audioplayer_1578440970_c7c81121c3 outer;
        final AudioItem item;

        ItemFallbackRunnable(Audioplayer_1578440970_c7c81121c3 audioplayer,
                             final AudioItem item) {
            outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same dialog ids as ItemDetailsCallback: 3 is removed, then 2 is shown at the end.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.trackTitle = item.title;
            outer.trackPerformer = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackUrl = item.url;
            // Composed after every field is blanked, so dialog 2 shows nothing left over from the
            // previous track.
            outer.prepareTrackDialog();
            outer.trackInfoLoaded = true;
            // Called once the track fields are set and trackInfoLoaded is true, as in
            // ItemDetailsCallback.
            outer.refreshTrackView();
            // Display track information options dialog
            outer.showDialog(2);
        }
    }

    /**
     * Holds only the screen, because a failed lookup uses no item data.
     */
    static final class LookupFailedRunnable
            implements Runnable {
        final Audioplayer_1578440970_c7c81121c3 outer;

        LookupFailedRunnable(Audioplayer_1578440970_c7c81121c3 audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a toast. trackInfoLoaded and the track fields are left
            // unchanged.
            outer.removeDialog(3);
            // The long toast uses the screen as its Context. resetTrackInfo is not called, so a
            // dialog 2 from the previous track is not removed here.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
