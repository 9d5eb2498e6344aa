/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. Callers build intents with the static helpers,
 * and onHandleIntent dispatches on the action. loadPlaylist and savePlaylist do the file work
 * through a PlaylistLoader, while the expand branch builds a new playlist from four string-array
 * resources with a PlaylistExpander. Each status change is kept both in an instance field and in
 * private shared preferences, so the static is-queries can read progress without a service
 * instance. The static current playlist is shared state: expand and save read it, and the loaded
 * and expanded broadcasts replace it.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s in a background thread.
 */
public class Audioplayer_Main_PlaylistManager extends IntentService {
    /**
     * Also names the shared-preferences file, with the trailing dot dropped, so every status
     * reader and writer must derive that name the same way.
     */
    private static final String ACTION_PREFIX = "com.aldetro.jane_doe.Audioplayer_1578441442_a93d07a65d.PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
            "com.aldetro.jane_doe.PlaylistManager." ;
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS" ;
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID" ;
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;

    /**
     * Mirrors the last status this instance wrote; the not-loaded and error broadcasts send its
     * name in the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is seen by getCurrentPlaylist callers
     * and by later intents.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel
     * work on the worker thread; volatile makes their writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile Boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * An expand counts as loading here and, in isSaving, as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static public String getActionPrefix () {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so it works from any component with a context even when no
     * service is running. A missing key yields UNKNOWN, and Enum.valueOf throws if the stored text
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }

        }
        return result;
    }

    /**
     * Static helper method that creates an intent with extras to load a playlist
     * from a file.  A maximum age of 0 means the file never goes stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Stored explicitly so the one-day fallback in onHandleIntent, used only when this extra
        // is absent, never applies to intents built here.
        long defaultAgeMs = 0L;
        Intent result = new Intent(ACTION_LOAD, null,
                context, Audioplayer_Main_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultAgeMs);
        return result;
    }

    /**
     * Static helper method that creates an intent with extras to expand the current playlist
     * from four string-array resources, saving it to a file after when the file name is not
     * empty.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, String filename) {
        Intent result = new Intent(ACTION_EXPAND, null,
                context, Audioplayer_Main_PlaylistManager.class);
        result.putExtra(EXTRA_FILES_RES_ID, filesResId);
        result.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        result.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        result.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        result.putExtra(EXTRA_FILENAME, filename);
        // A null or empty filename gives false, so the expand is not followed by a save.
        result.putExtra(EXTRA_SAVE_AFTER_EXPANDING, filename != null && !"".equals(filename));
        return result;
    }

    public Audioplayer_Main_PlaylistManager() {
        super("Audioplayer_1578441442_a93d07a65d_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        // Set before any broadcast can be sent, because onCreate runs before the first
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {

        // While the status is SAVING the loader keeps its cancel mode; otherwise a pending or
        // running loader is switched to immediate cancellation.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {

            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE ;
        }
        // An unfinished expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();

        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests as soon as they arrive, before the queued
     * intents are processed.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which applies the same cancellations to anything still
            // pending or running.
            stopSelf();

        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles intents with actions to load, expand and save playlists
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();
            Boolean saveAfterExpanding = false;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing.
                long maxAgeMilliSecs = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing name fails before any loader is made, so the error broadcast
                // carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation outranks the result: a playlist read before the cancel arrived
                    // is dropped and reported as CANCELLED_LOADING, even though loadPlaylist may
                    // already have passed it to AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The
                            // broadcast carries whichever status is current.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from the shared current playlist, so one must have been
                // made current first; with none, the request fails at once.
                Playlist originalPlaylist = Audioplayer_Main_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = originalPlaylist.id;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, and the flag createExpandIntent stored
                // for it is false anyway.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before the slow work so that a cancel request can
                        // reach it.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = originalPlaylist.description;
                            expander.artworkUrl = originalPlaylist.artworkUrl;
                            expander.author = originalPlaylist.author;
                            expander.category = originalPlaylist.category;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the result, so an expansion cancelled midway is reported as
                // cancelled even if build still returned a playlist.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, which the broadcast also makes
                    // current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        // savePlaylist sets its own SAVED or ERROR_SAVING status and sends its own
                        // broadcast, replacing EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it
                // switches to ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_Main_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    /**
     * Loads a playlist from a file given a filename.  A file older than the
     * given maximum age is reported as stale and not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        // Replaces any earlier loader in the field, so cancel requests target the newest load or
        // save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failureStatus = null;
            try {
                // The clock is read before the file, so the age is measured from when the load
                // started.
                long currentTime = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long fileAge = currentTime - loader.fileTimestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a file stamped two days
                    // back, fileAge is 172,800,000, so the status becomes STALE and the result
                    // stays null. A future timestamp gives a negative age and is stale too, and a
                    // limit of zero skips the check.
                    if (maxAgeMilliSecs > 0L &&
                            (fileAge < 0L || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        result = loader.parsePlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent checks for
                        // cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(result);

                    }
                } else if (loader.hasFailed()) {
                    failureStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file maps to
                // NOT_FOUND rather than ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }

            // If readFile ends cancelled without throwing, no status is set here; the caller sets
            // CANCELLED_LOADING.
            if (failureStatus != null) {
                setStatus(failureStatus);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input fails with ERROR_SAVING and an error broadcast whose filename extra is left
        // out when the name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it and sits in the shared field, which
            // onDestroy does not switch to immediate cancellation while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String keyName, PlaylistStatus value) {
        // Must build the preferences name exactly as readStatus does, or the static queries would
        // read a different file.
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast with the loaded playlist's id and file name
     * to the interested parties.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Making the playlist current is a side effect of this broadcast, so it happens only
            // after a successful, uncancelled load.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell stale, missing and unreadable files apart; no
        // playlist id is sent because none was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the original as current here, after AudioService has
            // already received it.
            currentPlaylist = expandedPlaylist;

            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers read this extra to learn which operation failed and how; the filename and id
        // are added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
