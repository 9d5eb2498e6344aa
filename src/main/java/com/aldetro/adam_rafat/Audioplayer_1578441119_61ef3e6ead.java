/*
 * Shows track information for an AudioItem once a lookup for it completes, with static helpers
 * that take the screen as a parameter. lookupCallback binds a listener to the item, and its result
 * reaches dispatchLookupResult together with three handlers: details, item-only fallback and
 * failure. Both successful paths follow one order on the screen's fields: close dialog 3, reset,
 * fill the info fields, compose dialog 2, set showingTrackInfo, refresh the view, show dialog 2.
 * The failure path only closes dialog 3 and shows a toast.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's genre. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578441119_61ef3e6ead extends Audioplayer_1578441400_cf7cd49d69 {
    /**
     * The info fields stay null until a successful path first runs. Both paths then assign all
     * six, so none keeps a value from an earlier track.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * False from resetTrackInfo until the info fields are filled again; refreshTrackView passes it
     * to showTrackInfo.
     */
    boolean showingTrackInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // Each request gets its own listener, so a result arriving late is still shown for the
        // item it was started for.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441119_61ef3e6ead outer, AudioItem item, LookupResult result) {
        // New handlers are made for every result, each bound to the given item.
        outer.dispatchLookupResult(result, new ItemDetailsCallback(outer, item),
                new ItemFallbackRunnable(outer, item), new LookupFailedRunnable(outer));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441119_61ef3e6ead outer) {
        // The flag drops before the fields are rewritten, so it is never true for a half-filled
        // set.
        outer.showingTrackInfo = false;
        outer.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441119_61ef3e6ead outer) {
        // Reads the fields when called, so it runs only after all six are assigned; they are
        // passed as title, artist, album, genre, comment, url.
        outer.composeTrackDialog(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoGenre, outer.infoComment, outer.infoUrl);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441119_61ef3e6ead outer) {
        // Only the flag, the title and the artist go to the screen; album, genre, comment and url
        // appear only in dialog 2.
        outer.showTrackInfo(outer.showingTrackInfo, outer.infoTitle, outer.infoArtist);
    }

    static final class ItemLookupListener
        implements TrackLookup.LookupCallback
    {
        ItemLookupListener(Audioplayer_1578441119_61ef3e6ead activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onLookupResult(LookupResult lookupresult)
        {
            // Hands the result and the item this callback was created for to outer's handleLookupResult.
            Audioplayer_1578441119_61ef3e6ead.handleLookupResult(outer, item, lookupresult);
        }

        @Override
        public final void onLookupError(String message, int code)
        {
            // Only codes -3 and -1 set lookupMessage; every other status is ignored.
            if(code == -3 || code == -1)
                outer.lookupMessage = message;
        }

        /**
         * Declared after the methods but set once in the constructor, so the listener always
         * reports for one screen and one item.
         */
        final Audioplayer_1578441119_61ef3e6ead outer;
        final AudioItem item;
    }

    static final class ItemDetailsCallback
        implements ItemCallback
    {
        ItemDetailsCallback(Audioplayer_1578441119_61ef3e6ead activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackDetails(TrackDetails trackdetails)
        {
            // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
            outer.removeDialog(3);
            Audioplayer_1578441119_61ef3e6ead.resetTrackInfo(outer);
            // The title comes from the item on this path and on the fallback path alike.
            outer.infoTitle = item.title;
            // With no details, artist, album and genre become empty strings rather than null or stale
            // values from an earlier track.
            if(trackdetails != null)
            {
                outer.infoArtist = trackdetails.artist;
                outer.infoAlbum = trackdetails.album;
                outer.infoGenre = trackdetails.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment is always cleared, whatever the details hold.
            outer.infoComment = "";
            // The url also comes from the item, not from the details.
            outer.infoUrl = item.url;
            Audioplayer_1578441119_61ef3e6ead.prepareTrackDialog(outer);
            // Set after the dialog is composed, so the view refresh that follows reports the new
            // track as shown.
            outer.showingTrackInfo = true;
            Audioplayer_1578441119_61ef3e6ead.refreshTrackView(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1578441119_61ef3e6ead outer;
        final AudioItem item;
    }

    /**
     * Used when only the item is known; dialog 2 then shows just the title and url.
     */
    static final class ItemFallbackRunnable
        implements Runnable
    {
        ItemFallbackRunnable(Audioplayer_1578441119_61ef3e6ead activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Same steps as the details callback, but with only title and url known. Artist, album,
            // genre and comment are blanked.
            outer.removeDialog(3);
            Audioplayer_1578441119_61ef3e6ead.resetTrackInfo(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoUrl = item.url;
            // Composed after every blank is in place, so dialog 2 holds nothing from the previous
            // track.
            Audioplayer_1578441119_61ef3e6ead.prepareTrackDialog(outer);
            outer.showingTrackInfo = true;
            Audioplayer_1578441119_61ef3e6ead.refreshTrackView(outer);
            // Shown last, after resetTrackInfo removed the old dialog 2 and prepareTrackDialog
            // composed the new one.
            outer.showDialog(2);
        }

        final Audioplayer_1578441119_61ef3e6ead outer;
        final AudioItem item;
    }

    /**
     * Holds only the screen, since a failed lookup needs no item.
     */
    static final class LookupFailedRunnable
        implements Runnable
    {
        LookupFailedRunnable(Audioplayer_1578441119_61ef3e6ead activity)
        {
            // The screen is kept because the toast needs a Context and the removeDialog call goes
            // to the same object.
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1578441119_61ef3e6ead outer;
    }
}
