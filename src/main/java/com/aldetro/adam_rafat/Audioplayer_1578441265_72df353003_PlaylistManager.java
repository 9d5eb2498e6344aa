/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a stored playlist file
 * and rejects it when it is older than a maximum age. An expand intent builds a fuller playlist
 * from four string-array resources, and a save intent writes the current playlist back to a file.
 * Results reach other components through local broadcasts and the static currentPlaylist, and each
 * status change is also written to SharedPreferences so static helpers such as
 * isLoadingOrExpanding can read it without a service instance. A cancel intent is caught in
 * onStartCommand on the main thread, which sets volatile fields that the worker checks after
 * loading or expanding.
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

public class Audioplayer_1578441265_72df353003_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes; extras use the
     * separate EXTRA_PREFIX, so their names do not start with it.
     */
    private static final String NAME_PREFIX =
            "com.aldetro.demo_user.Audioplayer_1578441265_72df353003.PlaylistManager.";
    private static final String ACTION_PREFIX = 
            NAME_PREFIX + "action.";
    private static final String BROADCAST_PREFIX = 
            NAME_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = 
            "com.aldetro.demo_user.PlaylistManager.extra.";
    private static final String PREFS_NAME = 
            "com.aldetro.demo_user.Audioplayer_1578441265_72df353003.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * The worker writes this through updateStatus and onDestroy reads it on the main thread, hence
     * volatile; it is also the status extra sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * loadPlaylist and savePlaylist set this, and onStartCommand and onDestroy read it on the main
     * thread, so a cancel can reach a loader that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Never reset, so once a cancel arrives, every later load or expand handled by this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives a service instance and can be read through getCurrentPlaylist; a
     * successful load or expand replaces it, and setCurrentPlaylist sets it directly.
     */
    private static Playlist currentPlaylist;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is used however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1578441265_72df353003_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if ( intent == null ) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails at once with ERROR_LOADING, and loadPlaylist is never
            // called.
            if ( filename == null || "".equals(filename) ) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // An expander left over from an earlier expand in this instance also counts. Even
                // a playlist that did load is dropped and reported as CANCELLED_LOADING once any
                // of these report a cancel.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if ( playlist != null ) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before sending, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist; the status stays FRESH, as
                    // loadPlaylist set it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ( ACTION_EXPAND.equals(action) ) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static currentPlaylist, so a load or
            // setCurrentPlaylist must come first; with no playlist, the outer else reports
            // ERROR_EXPANDING with no ids.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if ( playlist != null ) {
                String playlistId = playlist.id;
                // Each id defaults to 0 when its extra is absent, and all four arrays are read
                // from these ids.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the work before any expander is
                // built.
                if (cancelled ) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if ( playlist != null ) {
                    Resources resources = getResources();
                    if ( resources != null ) {
                        // Assigned to the field before expand runs, so onStartCommand or onDestroy
                        // can cancel it from the main thread while expand is working.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if ( expander != null ) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Fields that the resource arrays do not supply are copied from the
                            // loaded playlist.
                            expander.description = playlist.description;
                            expander.artworkUrl = playlist.artworkUrl;
                            expander.author = playlist.author;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // When getResources returned null, expandedPlaylist stays null, and this reports
                // ERROR_EXPANDING unless the expander field, possibly left from an earlier expand,
                // is cancelled. A cancelled expander overrides any playlist it built.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // Saving comes after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
            // ends in ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    /**
     * Reads the file through a new PlaylistLoader and returns the parsed playlist only when the
     * read neither failed nor was cancelled and the file is not stale. Every other path returns
     * null and leaves the reason in status. A cancelled read that has not failed leaves status at
     * LOADING, and onHandleIntent then sees loader.isCancelled and reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before readFile, so the time spent reading does not count toward the age.
                long start = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // With the one-day default of 86,400,000 ms, a file stamped 25 hours
                    // (90,000,000 ms) before start has an age above maxAge and becomes STALE,
                    // while one stamped 2 hours before is parsed.
                    long age = start - loader.fileTimestamp;
                    // a stored playlist older than maxAge (or from the future) is not used
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // If readFile throws IOException, the status becomes ERROR_LOADING rather
                        // than FRESH.
                        result = loader.parsePlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the new playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader built around it and reports SAVED or
     * ERROR_SAVING, both as status and as a broadcast. The new loader replaces the field, so a
     * cancel can reach it; onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        if ( playlist == null || filename == null || "".equals(filename) ) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Always carries the current status name; filename and playlist id are added only when they
     * are non-null, so receivers must check for those extras.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) intent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null ) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    
    private void updateStatus(final PlaylistStatus result) {
        // Keeps the field and the stored preference in step; the field is assigned first, so a
        // following broadcastError reads the new value.
        storeStatus(PREF_STATUS, status = result);
    }
    
    private void storeStatus(final String key,
            final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus after this
                // returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status at least once.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs
                    .getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(
            Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads preferences rather than the field, so any component with a context can call it, even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1578441265_72df353003_PlaylistManager() {
        super("Audioplayer_1578441265_72df353003_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers use it, and they only run
        // after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader != null ) {
                    // loader holds whichever load or save ran last, so a saving loader is also
                    // switched to immediate cancel here.
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is told to stop at once.
        if ( status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()) ) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
        }
        if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
