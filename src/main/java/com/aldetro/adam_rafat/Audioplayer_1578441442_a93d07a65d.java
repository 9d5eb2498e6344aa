/*
 * Fills and shows the track-info dialog for a tapped track; this screen adds the looked-up comment
 * and the item's description. The grid, lookup and dialogs come from
 * Audioplayer_1578441400_cf7cd49d69, and lookupCallback sends taps through ItemLookupListener and
 * handleLookupResult to the inherited dispatcher. On a match the dispatcher calls
 * ItemDetailsCallback, on no match it runs ItemFallbackRunnable, and otherwise
 * LookupFailedRunnable. Both success paths reset showingTrackInfo and dialog 2, refill the
 * trackInfo fields, compose the dialog text, refresh the track line and then show dialog 2.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's comment. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578441442_a93d07a65d extends Audioplayer_1578441400_cf7cd49d69 {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    /**
     * Filled from the details on a match and blanked on every other success path.
     */
    String trackInfoComment;
    /**
     * Both success paths store an empty string here, so composeTrackDialog always skips it.
     */
    String trackInfoNotes;
    /**
     * Taken from the item on both success paths, so the description appears even without details.
     */
    String trackInfoDescription;
    /**
     * While false, refreshTrackView blanks the track line; it is true only after all fields are
     * filled.
     */
    boolean showingTrackInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // Overrides the base factory, so the inherited tap handler sends lookups to this screen's
        // nested listener.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441442_a93d07a65d owner, AudioItem item, LookupResult result) {
        // Creates callbacks bound to the item for each result; dispatchLookupResult runs one of
        // them.
        owner.dispatchLookupResult(result, new ItemDetailsCallback(owner, item),
                new ItemFallbackRunnable(owner, item), new LookupFailedRunnable(owner));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441442_a93d07a65d owner) {
        owner.showingTrackInfo = false;
        // Dialog 2 is cached by the Activity once created; removing it makes the next
        // showDialog(2) rebuild it from the new text.
        owner.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441442_a93d07a65d owner) {
        // Joins non-empty fields with newlines. For title "Song", artist "", album "LP", comment
        // "", notes "" and description "Demo", the text is Song, LP and Demo on three lines.
        owner.composeTrackDialog(owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoComment, owner.trackInfoNotes, owner.trackInfoDescription);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441442_a93d07a65d owner) {
        // Only the title and artist go to the track line, joined by " - ".
        owner.showTrackInfo(owner.showingTrackInfo, owner.trackInfoTitle, owner.trackInfoArtist);
    }

    /**
     * Callback tied to one item: results go to the owner with that item. Other status codes leave
     * lookupMessage unchanged.
     */
    static final class ItemLookupListener implements TrackLookup.LookupCallback {
        final Audioplayer_1578441442_a93d07a65d owner;
        final AudioItem item;

        ItemLookupListener(Audioplayer_1578441442_a93d07a65d activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onLookupResult(LookupResult lookupresult) {
            Audioplayer_1578441442_a93d07a65d.handleLookupResult(owner, item, lookupresult);
        }

        @Override
        public final void onLookupError(String message, int code) {
            // Only codes -3 and -1 keep the message
            if (code == -3 || code == -1) {
                // Writes the base class's lookupMessage field, which this screen does not
                // redeclare; progress dialog 3 stays open on this path.
                owner.lookupMessage = message;
            }
        }
    }

    /**
     * Fills the owner's track info fields for one item from the looked-up details, then shows dialog
     * 2.
     */
    static final class ItemDetailsCallback implements ItemCallback {
        final Audioplayer_1578441442_a93d07a65d owner;
        final AudioItem item;

        ItemDetailsCallback(Audioplayer_1578441442_a93d07a65d activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackDetails(TrackDetails trackdetails) {
            // Closes the progress dialog that the tap opened.
            owner.removeDialog(3);
            // Clears the flag and the cached dialog 2 before any field changes.
            Audioplayer_1578441442_a93d07a65d.resetTrackInfo(owner);
            // The title comes from the item whether or not details were found.
            owner.trackInfoTitle = item.title;
            // Null details still produce a dialog, with artist, album and comment blanked rather
            // than kept from the previous track.
            if (trackdetails != null) {
                owner.trackInfoArtist = trackdetails.artist;
                owner.trackInfoAlbum = trackdetails.album;
                owner.trackInfoComment = trackdetails.comment;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoComment = "";
            }
            owner.trackInfoNotes = "";
            owner.trackInfoDescription = item.description;
            // Must run before showDialog(2), because onCreateDialog reads the composed
            // trackDialogText.
            Audioplayer_1578441442_a93d07a65d.prepareTrackDialog(owner);
            owner.showingTrackInfo = true;
            // Runs after the flag is set; if it ran earlier, the track line would be cleared.
            Audioplayer_1578441442_a93d07a65d.refreshTrackView(owner);
            // Because dialog 2 was removed above, this call creates it again with the new text.
            owner.showDialog(2);
        }
    }

    /**
     * Fallback that shows track info from the item alone. Every other field is cleared so nothing from
     * an earlier track lingers.
     */
    static final class ItemFallbackRunnable implements Runnable {
        final Audioplayer_1578441442_a93d07a65d owner;
        final AudioItem item;

        ItemFallbackRunnable(Audioplayer_1578441442_a93d07a65d activity, AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void run() {
            // Closes the progress dialog that the tap opened.
            owner.removeDialog(3);
            Audioplayer_1578441442_a93d07a65d.resetTrackInfo(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoComment = "";
            owner.trackInfoNotes = "";
            owner.trackInfoDescription = item.description;
            // Composes the dialog text from the title and description; the blanked fields are
            // dropped.
            Audioplayer_1578441442_a93d07a65d.prepareTrackDialog(owner);
            owner.showingTrackInfo = true;
            Audioplayer_1578441442_a93d07a65d.refreshTrackView(owner);
            // Dialog 2 is built again from the text composed just before.
            owner.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the lookup neither matches nor reports no match.
     */
    static final class LookupFailedRunnable implements Runnable {
        final Audioplayer_1578441442_a93d07a65d owner;

        LookupFailedRunnable(Audioplayer_1578441442_a93d07a65d activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Dialog 2 and the info fields are left as they were, so the previous track's info
            // stays on screen.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
