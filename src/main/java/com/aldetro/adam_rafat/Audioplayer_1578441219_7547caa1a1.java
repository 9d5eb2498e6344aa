/*
 * Fills and shows the track-info dialog for a tapped track. In addition to the usual fields, this
 * screen records the track's url as editPath and its id as editId. The grid, lookup and dialogs
 * come from Audioplayer_1578441400_cf7cd49d69, and lookupCallback sends this screen's lookups
 * through ItemLookupListener and handleLookupResult to the base dispatcher. The dispatcher then
 * runs one of the nested callbacks: details on a match, fallback on no match, or the failure
 * toast. Both success paths reset editingInfo and dialog 2, refill the edit fields, compose the
 * dialog text, refresh the track line and show dialog 2, in that order.
 */
package com.aldetro.adam_rafat;

import android.widget.Toast;

/**
 * An audio player screen whose track info adds the track's address and id. Its lookups report to its own
 * nested callbacks.
 */
public class Audioplayer_1578441219_7547caa1a1 extends Audioplayer_1578441400_cf7cd49d69 {
    /**
     * Set only by errors with status -3 or -1; each one overwrites the previous text.
     */
    String lookupError;
    String editTitle;
    String editArtist;
    String editAlbum;
    /**
     * Both success paths store an empty string here, so it never appears in dialog 2.
     */
    String editComment;
    /**
     * Holds the tapped item's url; it is the fifth line of dialog 2 when it is not empty.
     */
    String editPath;
    /**
     * Holds the tapped item's id; it is the last line of dialog 2.
     */
    String editId;
    /**
     * Gates the track line: refreshTrackView shows title and artist only while this is true.
     */
    boolean editingInfo;

    @Override
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // Overriding the base factory is what makes the inherited tap handler use this screen's
        // listener and field names.
        return new ItemLookupListener(this, item);
    }

    /** Hands a lookup result to this screen's own callbacks. */
    static void handleLookupResult(Audioplayer_1578441219_7547caa1a1 player, AudioItem item, LookupResult result) {
        // Each result gets new callbacks bound to the same item, and dispatchLookupResult runs
        // only the one that matches the result kind.
        player.dispatchLookupResult(result, new ItemDetailsCallback(player, item),
                new ItemFallbackRunnable(player, item), new LookupFailedRunnable(player));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441219_7547caa1a1 player) {
        player.editingInfo = false;
        // Without this removal, Android would reuse the dialog 2 built earlier, and showDialog(2)
        // would show the previous track's text.
        player.removeDialog(2);
    }

    /** Composes dialog 2 from this screen's fields. */
    static void prepareTrackDialog(Audioplayer_1578441219_7547caa1a1 player) {
        // Joins the non-empty fields with newlines. With title "A", artist "", album "", comment
        // "", path "p.mp3" and id "7", the dialog text is "A", "p.mp3" and "7" on three lines.
        player.composeTrackDialog(player.editTitle, player.editArtist, player.editAlbum, player.editComment, player.editPath, player.editId);
    }

    /** Shows the current track's info on the screen. */
    static void refreshTrackView(Audioplayer_1578441219_7547caa1a1 player) {
        // Passes only the title and artist, so the path and id never reach the track line.
        player.showTrackInfo(player.editingInfo, player.editTitle, player.editArtist);
    }

    /**
     * Listener created per tap that carries the tapped item into handleLookupResult.
     */
    static final class ItemLookupListener implements TrackLookup.LookupCallback {
        final Audioplayer_1578441219_7547caa1a1 player;
        final AudioItem item;

        ItemLookupListener(
                Audioplayer_1578441219_7547caa1a1 player,
                AudioItem item) {
            this.player = player;
            this.item = item;

        }

        @Override
        public final void onLookupResult(LookupResult result) {
                // Passes the item captured at construction together with the result.
                Audioplayer_1578441219_7547caa1a1.handleLookupResult(
                        this.player, this.item, result);

        }

        @Override
        public final void onLookupError(String error, int status) {

            // Only statuses -3 and -1 record the error. All other statuses are ignored.
            if(status != -3
            && status != -1) {
                return;
            }

            // The progress dialog 3 stays open on this path; only the text is recorded.
            this.player.lookupError = error;

        }

    }

    static final class ItemDetailsCallback implements ItemCallback {
        final Audioplayer_1578441219_7547caa1a1 player;
        final AudioItem item;

        ItemDetailsCallback(
                Audioplayer_1578441219_7547caa1a1 player,
                AudioItem item) {
            this.player = player;
            this.item = item;

        }

        @Override
        public final void onTrackDetails(TrackDetails details) {

            // Closes the progress dialog opened by the tap before the info dialog is rebuilt.
            this.player.removeDialog(3);
            // Clears editingInfo and drops the cached dialog 2 before any field changes.
            Audioplayer_1578441219_7547caa1a1.resetTrackInfo(this.player);
            this.player.editPath = this.item.url;
            // Without details, title, artist and album become empty strings. The comment is cleared in
            // either case.
            if(details != null) {
                this.player.editTitle = details.title;
                this.player.editArtist = details.artist;
                this.player.editAlbum = details.album;
            }

            else {
                this.player.editTitle = "";
                this.player.editArtist = "";
                this.player.editAlbum = "";
            }

            this.player.editComment = "";
            // The id comes from the item whether or not details were found.
            this.player.editId = this.item.id;
            // Composes the dialog text now, because onCreateDialog reads trackDialogText when
            // showDialog(2) builds the dialog.
            Audioplayer_1578441219_7547caa1a1.prepareTrackDialog(this.player);
            // Every edit field and editingInfo are set before showDialog(2) runs.
            this.player.editingInfo = true;
            Audioplayer_1578441219_7547caa1a1.refreshTrackView(this.player);
            // Because dialog 2 was removed above, this call creates the dialog again from the text
            // composed just before.
            this.player.showDialog(2);

        }

    }

    /**
     * Run on the UI thread when the lookup has no match; apart from the missing details it follows
     * the same steps as the details callback.
     */
    static final class ItemFallbackRunnable implements Runnable {
        final Audioplayer_1578441219_7547caa1a1 player;
        final AudioItem item;

        ItemFallbackRunnable(
                Audioplayer_1578441219_7547caa1a1 player,
                AudioItem item) {
            this.player = player;
            this.item = item;

        }

        @Override
        public final void run() {

            // Closes the progress dialog opened by the tap.
            this.player.removeDialog(3);
            Audioplayer_1578441219_7547caa1a1.resetTrackInfo(this.player);
            this.player.editPath = this.item.url;
            // No details are available here, so every text field starts empty. Only the path and id
            // come from the item.
            this.player.editTitle = "";
            this.player.editArtist = "";
            this.player.editAlbum = "";
            this.player.editComment = "";
            // The id is the only field besides the path that keeps a value without details.
            this.player.editId = this.item.id;
            Audioplayer_1578441219_7547caa1a1.prepareTrackDialog(this.player);
            this.player.editingInfo = true;
            // As in the details callback, refreshTrackView runs once the fields are set and editingInfo is
            // true.
            Audioplayer_1578441219_7547caa1a1.refreshTrackView(this.player);
            this.player.showDialog(2);

        }
    }

    static final class LookupFailedRunnable implements Runnable {
        final Audioplayer_1578441219_7547caa1a1 player;

        LookupFailedRunnable(
                Audioplayer_1578441219_7547caa1a1 player) {
            this.player = player;

        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the long toast is shown, so it does not stay open after the
            // failure.
            this.player.removeDialog(3);
            // Dialog 2 and the edit fields are left as they were, so the previous track's info
            // stays on screen.
            Toast.makeText(this.player,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();

        }
    }
}
