/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch by action: load
 * goes through loadPlaylist, expand builds a new playlist from four resource string arrays plus
 * the current playlist's fields, and save writes the current playlist through savePlaylist. Every
 * status change goes through setStatus, which keeps the volatile field and the SharedPreferences
 * copy in step, so readStatus and the is* helpers can query it from elsewhere. The static
 * currentPlaylist is both the input to expand and save and the result of a successful load or
 * expand. Cancel requests act in onStartCommand on the main thread by setting flags that the
 * worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578440833_618c7bb3f7_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the persisted status under KEY_STATUS; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager";
    /**
     * Action strings matched in onHandleIntent; CANCEL is acted on in onStartCommand instead, and
     * its queued copy does nothing there.
     */
    private static final String ACTION_LOAD = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.action.EXPAND";
    /**
     * Used both on incoming intents and on every outgoing broadcast that names a file.
     */
    private static final String EXTRA_FILENAME = "com.aldetro.demo_user.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.aldetro.demo_user.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.aldetro.demo_user.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays, read with a default of 0 in the expand branch and passed to
     * getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.aldetro.demo_user.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.aldetro.demo_user.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.aldetro.demo_user.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.aldetro.demo_user.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.aldetro.demo_user.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * A value of 0 or less turns the age check off; a load intent without this extra falls back to
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.aldetro.demo_user.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The status enum is stored by name under this key and parsed back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand on this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; the broadcast helpers rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name,
     * so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1578440833_618c7bb3f7_PlaylistManager() {
        // The name given to super becomes the worker thread's name.
        super("Audioplayer_1578440833_618c7bb3f7_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist
     * file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename
    ) {
        // Explicit intent aimed at this service class, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578440833_618c7bb3f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Set default max age to zero, which means file age will not be checked
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or IO error. On cancel no
     * status is set here; the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // First holds the current time, then becomes now minus the file timestamp.
        long fileAge;
        Playlist playlist = null;

        // A fresh loader replaces the field so a cancel from onStartCommand reaches the one now in
        // use.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;

        try {
            // Example: now 10,000 and timestamp 4,000 give an age of 6,000. With maxAge 5,000 the
            // file is STALE; with maxAge 0 it is accepted; a timestamp after now gives a negative
            // age, which is rejected whenever maxAge is positive.
            fileAge = System.currentTimeMillis();
            // Load the playlist file
            playlistStore.readFile(this, filename);

            // Make sure it wasn't canceled before inspecting the results
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // Find how old the file is
                fileAge = fileAge - playlistStore.fileTimestamp;

                // Make sure the file isn't too old
                if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                    // Create the playlist
                    playlist = playlistStore.parsePlaylist(this);
                    // FRESH is set and AudioService told before onHandleIntent checks for
                    // cancellation, so a later cancel still overwrites FRESH with
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException fnfe) {
            // Must come before the IOException handler, since FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Non-null only on the accepted path; every other outcome returns null.
        return playlist;
    }

    /**
     * Reads the persisted value, not the instance field, so any component with a context can query
     * it; with the key absent the result is UNKNOWN, and a stored string that names no constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the last saved status
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                // Read the status from the last session and convert it to
                // an enumerated type
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getKeyPrefix() {
        return "com.aldetro.demo_user.Audioplayer_1578440833_618c7bb3f7.PlaylistManager.";
    }

    /**
     * Sets the current playlist to the specified object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next expand or save request will use.
        Audioplayer_1578440833_618c7bb3f7_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Stores the given playlist under the given filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Make sure we have something to save
        if (playlist == null || (filename == null || "".equals(filename))) {
            // The error broadcast leaves out a null filename, but it still carries the
            // ERROR_SAVING status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing so that onDestroy leaves this save's loader running; the
        // save-after-expand path arrives here from EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and is stored in the shared field, where a
        // cancel can still set its cancelMode.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) return;

        try {
            // Save the playlist file
            playlistStore.writeFile(this, filename);

            // Reached only if writeFile returned without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The single path for status changes, so memory and preferences do not drift apart.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus straight afterwards sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Save current status in preferences
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field of any running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is still running is left to complete
        if (status != PlaylistStatus.SAVING) {
            // If we're still busy then cancel now, as there is no benefit
            // in continuing
            if (playlistStore != null) {
                // A loader that is running or pending gets the IMMEDIATE cancel mode, unless a
                // save is in progress.
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
                }
            }
        }
        if (playlistExpander != null) {
            // The expander is cancelled whatever the status, even while saving.
            if (playlistExpander.isRunning()
                    || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here, so loads it builds skip the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && (!"".equals(filename))) {
                    // Afterwards three signals count as a cancel: the flag, a cancelled loader, or
                    // a cancelled expander, including one left from an earlier expand on this
                    // instance.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If not canceled while loading the playlist
                    // then broadcast the outcome
                    if (!cancelled
                            && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        // Overrides whatever loadPlaylist set, FRESH included.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the input
                // during expansion.
                final Playlist contractedPlaylist = currentPlaylist;
                String playlistId = null;
                String filename = null;

                Playlist expandedPlaylist = null;
                int filesRes;
                int titlesRes;
                int descriptionsRes;
                int trackTypesRes;


                if (contractedPlaylist != null) {
                    playlistId = contractedPlaylist.id;
                    filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag set still
                    // gets here as true; savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resource work; the early return skips the expander
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contractedPlaylist.id);
                        return;
                    } else if (contractedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the id and title, then the lines below copy
                            // author, artwork URL and description.
                            playlistExpander = new Playlist.PlaylistExpander(contractedPlaylist.id, contractedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileArray = res.getStringArray(filesRes);
                                String[] titleArray = res.getStringArray(titlesRes);
                                String[] descriptionArray = res.getStringArray(descriptionsRes);
                                String[] trackTypeArray = res.getStringArray(trackTypesRes);
                                // Set the expander's parameters to those in
                                // the playlist it's expanding
                                playlistExpander.author = contractedPlaylist.author;
                                playlistExpander.artworkUrl = contractedPlaylist.artworkUrl;
                                playlistExpander.description = contractedPlaylist.description;
                                // expand takes the four arrays in parallel, and build produces the
                                // playlist that is broadcast.
                                expandedPlaylist = playlistExpander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();

                            }
                        }
                    }

                    // Cancellation is checked again after expanding, because a cancel could arrive
                    // during expand.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: status, AudioService, shared playlist, broadcast, then the
                            // optional save, whose SAVED or ERROR_SAVING becomes the final
                            // persisted status.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);

                            // If the user had chosen to save the playlist after expanding it then do so now
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // No current playlist, so the broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // How the loader reacts to IMMEDIATE is up to the loader; here the mode is
                    // only set.
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
                }
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stops the service after flagging the cancel; the intent is still passed to super
                // below.
                stopSelf();
            }
        }

        // super enqueues the intent for onHandleIntent and returns IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
