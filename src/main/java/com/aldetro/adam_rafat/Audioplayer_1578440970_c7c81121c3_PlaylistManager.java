/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action and announcing each result as a local broadcast. Progress is
 * kept as a PlaylistStatus, both in the volatile field and in private SharedPreferences, so the
 * static helpers can query it from any ContextWrapper without a service instance. A load reads and
 * parses a file, hands the playlist to AudioService and stores it in the static currentPlaylist.
 * An expand or save then works on that stored playlist. Cancel intents are intercepted in
 * onStartCommand on the main thread, so they take effect while earlier work is still queued or
 * running.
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
 * Background service for loading, expanding and saving playlists.
 */
public class Audioplayer_1578440970_c7c81121c3_PlaylistManager extends IntentService {
    /**
     * Builds every action and broadcast name below, so receivers must match the full prefixed
     * string; getPrefix exposes it.
     */
    private static final String PREFIX = "com.aldetro.sample_user.Audioplayer_1578440970_c7c81121c3.PlaylistManager.";
    /**
     * readStatus and putStatus must both open this same preferences file or the static busy checks
     * would never see the service's status.
     */
    private static final String PREFERENCES_NAME = "com.aldetro.sample_user.Audioplayer_1578440970_c7c81121c3.PlaylistManager";
    /**
     * Holds the enum's name() string, turned back into a PlaylistStatus with valueOf in
     * readStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Dispatched in onHandleIntent; CANCEL_ACTION is also seen first in onStartCommand, where the
     * real cancelling happens.
     */
    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process hear
     * them.
     */
    private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.aldetro.sample_user.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldetro.sample_user.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.aldetro.sample_user.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.aldetro.sample_user.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.aldetro.sample_user.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.aldetro.sample_user.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldetro.sample_user.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldetro.sample_user.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured in the expand branch, and only when the filename extra is not the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldetro.sample_user.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field
     * for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by both the load and expand branches.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; a later expand or save intent reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Creates an intent for loading a playlist in the background.
     */
    static Intent createIntent(final Context context, final String filename) {
        // Sends a max age of 0, which disables the freshness test in loadPlaylist, so loads
        // started this way never end as STALE.
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1578440970_c7c81121c3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when stale, not found, on IOException, or when the loader is cancelled or
     * failed; a cancel sets no status here, and the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long startMillis = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so its catch must stay
                // before the IOException catch to report NOT_FOUND.
                loader.readFile(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start at 10,000,000 ms with a file stamped 9,000,000 gives an age
                    // of 1,000,000, fresh under a one-day limit of 86,400,000; a file stamped
                    // after the start gives a negative age and counts as stale.
                    final long ageMillisecs = startMillis - loader.fileTimestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Not fresh data so setStatus(PlaylistStatus.STALE) and return.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.parsePlaylist(this);

                        // It's all fine so save the playlist in the AudioService
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation, while currentPlaylist is set only if nothing was
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the current PlaylistStatus from the SharedPreferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returned when the preferences file lacks the key, for example before any request has
        // run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // Returns default parameter value if the key can't be found.
            final String value = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is no PlaylistStatus name,
            // so only putStatus should write this key.
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    /**
     * Gets the prefix to be prepended to all of the defined string constants.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by the SAVE action and by expand-with-save; a null or empty filename or no playlist
     * gives ERROR_SAVING and an error broadcast carrying whatever filename was passed.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // There must be a playlist to save, a filename to save it to and a valid loader to use.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy's checks act on this save's loader
            // while status stays SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // Success moves status to SAVED and broadcasts PLAYLIST_SAVED with the
                    // filename; an IOException gives ERROR_SAVING and an error broadcast instead.
                    loader.writeFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences write, and every error broadcast is sent after
        // this call, so its status extra is the new value.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries only the status name plus whichever of filename or playlist id is non-null; load
     * errors pass a filename, expand errors a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current, or most recently created, playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is a playlist currently being expanded?
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // EXPANDING counts as busy for both isBusyLoading and isBusySaving, since an expand may
        // end in a save.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently loading or expanding?
     * @param contextWrapper For reading preferences.
     * @return Boolean indicating whether or not a load or expand operation is currently in progress.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently saving or expanding?
     * @param contextWrapper For reading preferences.
     * @return Boolean indicating whether or not a save or expand operation is currently in progress.
     */
    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1578440970_c7c81121c3_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audioplayer_1578440970_c7c81121c3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // For local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Allow a save to finish, otherwise cancel any load.  Any expand is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                // Persisted straight away, so isBusyLoading returns true even while the filename
                // is being validated.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Only report the result if nothing was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Create and broadcast an intent to say that loading has completed.
                            final Intent responseIntent = new Intent();

                            responseIntent.setAction(PLAYLIST_LOADED_ACTION);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on a successful, uncancelled load, so a later expand or
                            // save uses this playlist.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(responseIntent);
                        } else {
                            final Intent responseIntent = new Intent();

                            responseIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // Must have been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String filename = "";
                // Read once into a local so the whole expansion uses one playlist even if
                // setCurrentPlaylist is called from another thread meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String key = inputPlaylist.id;
                    // Each id defaults to 0, which getStringArray cannot resolve, so callers must
                    // supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if saving was requested,
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =  (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the expander was built ends the request here with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        // Expand was cancelled before it started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Expand the playlist with the track arrays from the resources.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = inputPlaylist.description;
                                expander.artworkUrl = inputPlaylist.artworkUrl;
                                expander.author = inputPlaylist.author;
                                // The four arrays are handed to the expander, which returns a
                                // builder; build() produces the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander never
                    // broadcasts EXPANDED even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // Stopped on cancellation.  Don't do any more processing.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, key);
                    } else if (playlist != null) {
                        // Create and broadcast an intent to say that expanding has completed.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Give the AudioService the expanded playlist.  The currentPlaylist
                        // (in PlaylistManager) is overwritten below.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent responseIntent = new Intent();

                        responseIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE action
                        // writes the expanded version.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(responseIntent);

                        // Saving runs after the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Expanding failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, key);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Marked busy before savePlaylist, which sets SAVING again or replaces it with
                // ERROR_SAVING for missing input.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes the empty string, so it never matches CANCEL_ACTION.
        final String action = (intent == null) ? "" : intent.getAction();
        if (CANCEL_ACTION.equals(action)) {
            // Runs on the main thread while onHandleIntent may be blocked in a load or expand,
            // which is why cancelling cannot wait in the queue.
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Requests a stop, which leads to onDestroy applying the same cancel rules to whatever
            // loader or expander is active.
            stopSelf();
        }
        // Passing every intent on keeps IntentService's queueing, so a cancel intent also reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
