/*
 * Shows track information for an AudioItem once a lookup for it completes. Unlike an
 * instance-method design, the helpers are static methods that take the screen as a parameter.
 * lookupCallback binds a listener to the item, and its result goes through handleLookupResult to
 * dispatchLookupResult together with three handlers: details, item-only fallback and failure. The
 * two successful paths share one order: close dialog 3, reset, fill the info fields, compose
 * dialog 2, set infoReady, refresh the view, show dialog 2.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's genre. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578441082_5e44bc1826 extends Audioplayer_1578441400_cf7cd49d69 {
    /**
     * The info fields stay null until a successful path first runs. Each path then overwrites all
     * six, so nothing from an earlier track is kept.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * False from resetTrackInfo until a successful path has filled every info field;
     * refreshTrackView passes it to showTrackInfo.
     */
    boolean infoReady;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // One listener per request, so a late result is still tied to the item it was asked for.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441082_5e44bc1826 activity, AudioItem item, LookupResult result) {
        // A new set of three handlers is built for each result, all bound to the given item.
        activity.dispatchLookupResult(result, new ItemDetailsCallback(activity, item),
                new ItemFallbackRunnable(activity, item), new LookupFailedRunnable(activity));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441082_5e44bc1826 activity) {
        // infoReady goes false before any info field changes, so the flag never marks a
        // half-updated set as ready.
        activity.infoReady = false;
        activity.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441082_5e44bc1826 activity) {
        // Reads the fields at call time, so it must follow all six assignments; the order is
        // title, artist, album, genre, comment, url.
        activity.composeTrackDialog(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441082_5e44bc1826 activity) {
        // Only the flag, the title and the artist go to the screen; the remaining info appears
        // only in dialog 2.
        activity.showTrackInfo(activity.infoReady, activity.infoTitle, activity.infoArtist);
    }

    static final class ItemLookupListener implements TrackLookup.LookupCallback {

        /**
         * Both fields are final and set in the constructor, so the listener always reports for one
         * screen and one item.
         */
        final AudioItem item;
        final Audioplayer_1578441082_5e44bc1826 activity;

        ItemLookupListener(final Audioplayer_1578441082_5e44bc1826 activity, final AudioItem anAudioItem) {
            this.activity = activity;
            item = anAudioItem;
        }

        @Override
        public final void onLookupResult(final LookupResult result) {
            // The lookup result is handed back to the activity together with the item it was requested
            // for.
            Audioplayer_1578441082_5e44bc1826.handleLookupResult(activity, item, result);
        }

        @Override
        public final void onLookupError(String message, final int code) {
            // Only codes -3 and -1 store the message; every other code is ignored.
            if (code == -3 || code == -1) {
                // lookupMessage is not declared in this class; it is assigned on the screen
                // through its superclass chain.
                activity.lookupMessage = message;
                return;
            }
        }
    }

    /**
     * Handles the details path; a null details object leaves artist, album and genre blank, as the
     * fallback does.
     */
    static final class ItemDetailsCallback implements ItemCallback {

        final AudioItem item;
        final Audioplayer_1578441082_5e44bc1826 activity;

        ItemDetailsCallback(final Audioplayer_1578441082_5e44bc1826 activity, final AudioItem anAudioItem) {
            this.activity = activity;
            item = anAudioItem;
        }

        @Override
        public final void onTrackDetails(final TrackDetails details) {
            // All three handlers start by removing dialog 3.
            activity.removeDialog(3);
            Audioplayer_1578441082_5e44bc1826.resetTrackInfo(activity);
            // Title and URL always come from the item, even when no details were found.
            activity.infoTitle = item.title;
            if (details != null) {
                activity.infoArtist = details.artist;
                activity.infoAlbum = details.album;
                activity.infoGenre = details.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is blank on every path; the details never supply it.
            activity.infoComment = "";
            activity.infoUrl = item.url;
            Audioplayer_1578441082_5e44bc1826.prepareTrackDialog(activity);
            // infoReady is set only after every info field is filled, just before dialog 2 is shown.
            activity.infoReady = true;
            Audioplayer_1578441082_5e44bc1826.refreshTrackView(activity);
            // Shown last, after resetTrackInfo removed dialog 2 and prepareTrackDialog composed it
            // again from the new fields.
            activity.showDialog(2);
        }
    }

    /**
     * Used when the lookup gives no details object at all; it repeats the details steps with every
     * detail field blank.
     */
    static final class ItemFallbackRunnable implements Runnable {

        final AudioItem item;
        final Audioplayer_1578441082_5e44bc1826 activity;

        ItemFallbackRunnable(final Audioplayer_1578441082_5e44bc1826 activity, final AudioItem anAudioItem) {
            this.activity = activity;
            item = anAudioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audioplayer_1578441082_5e44bc1826.resetTrackInfo(activity);
            // Only title and URL are known here, so every other info field is blanked.
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoUrl = item.url;
            // Composed only after the blanks are in place, so dialog 2 holds no value from the
            // previous track.
            Audioplayer_1578441082_5e44bc1826.prepareTrackDialog(activity);
            activity.infoReady = true;
            // As in the details callback, refreshTrackView runs once the info fields are filled.
            Audioplayer_1578441082_5e44bc1826.refreshTrackView(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Keeps only the screen, since the failure path touches no item data.
     */
    static final class LookupFailedRunnable implements Runnable {

        final Audioplayer_1578441082_5e44bc1826 activity;

        LookupFailedRunnable(final Audioplayer_1578441082_5e44bc1826 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the toast, and no info dialog follows.
            activity.removeDialog(3);
            // The screen serves as the toast's Context. resetTrackInfo is not called, so infoReady
            // and the info fields keep their previous values.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
