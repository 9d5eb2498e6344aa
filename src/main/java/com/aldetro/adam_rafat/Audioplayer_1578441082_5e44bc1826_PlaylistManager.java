/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and keeping a status name in private SharedPreferences so any
 * component can poll it through getStatus and the is… helpers. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when too old, parses it and stores it in the static
 * current_playlist. An expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, replaces current_playlist and can then save it, while a save writes
 * current_playlist to a file. A cancel is caught in onStartCommand on the main thread, setting
 * flags on the loader and expander that the worker checks after each step.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578441082_5e44bc1826_PlaylistManager extends IntentService
{
    /**
     * Shared by the broadcast action names and returned by getActionPrefix; the ACTION_ constants
     * spell out the same prefix, but the extras below use the separate EXTRA_PREFIX, so receivers
     * must use these constants rather than rebuild the keys.
     */
    private static final String PREFIX = "com.aldetro.lee_sample.Audioplayer_1578441082_5e44bc1826.PlaylistManager.";
    /**
     * Preferences file that, in this class, holds only the KEY_STATUS entry.
     */
    private static final String PREFS_NAME = "com.aldetro.lee_sample.Audioplayer_1578441082_5e44bc1826.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.aldetro.lee_sample.PlaylistManager.extra.";

    private static final String ACTION_LOAD = "com.aldetro.lee_sample.Audioplayer_1578441082_5e44bc1826.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.aldetro.lee_sample.Audioplayer_1578441082_5e44bc1826.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.aldetro.lee_sample.Audioplayer_1578441082_5e44bc1826.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.aldetro.lee_sample.Audioplayer_1578441082_5e44bc1826.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The stored value is a PlaylistStatus name() string, read back with valueOf in getStatus.
     */
    static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which is destroyed once its queue is empty or
     * stopSelf runs; it holds the last successfully loaded or expanded playlist, or whatever
     * setCurrentPlaylist put there.
     */
    private static Playlist current_playlist;

    /**
     * Local broadcasts stay inside this app's process; set in onCreate, before any intent is
     * handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and never cleared, so it affects every later load and expand
     * handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1578441082_5e44bc1826_PlaylistManager()
    {
        super("Audioplayer_1578441082_5e44bc1826_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted; the
     * caller passes the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578441082_5e44bc1826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return current_playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        current_playlist = playlist;
    }

    /**
     * Works without a running instance because it reads the persisted value, so it still reports
     * the last status after the service is gone; UNKNOWN when nothing was ever stored. valueOf
     * accepts only exact constant names, which setStatus always writes via name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(KEY_STATUS))
            {
                String strStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;        
    }

    /**
     * Both states mean the worker is busy changing current_playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts because an expand may end by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix()
    {
        return PREFIX;
    }
    
    /**
     * The field is updated and the value committed before callers broadcast, so a receiver calling
     * getStatus sees the new state.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since its name is what tells receivers why the operation
     * failed; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null unless the playlist is loaded and fresh enough. If the loader reports cancelled
     * without throwing, status is not changed here; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        // Kept in the field so onStartCommand and onDestroy can reach and cancel the running read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try                                                                                                 // throws IOException, FileNotFoundException
            {
                // The time is taken before readFile(), so the read's own duration is not counted in
                // the playlist's age.
                long now_millisecs = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with max 86,400,000 (one day) and a file stamped 90,000,000 ms
                    // before now, the age exceeds the max and the status is STALE with null
                    // returned; a negative age, a timestamp ahead of now, is also STALE.
                    long loaded_age_millisecs = now_millisecs - loader.fileTimestamp;
                    if (max_age_millisecs > 0L && (loaded_age_millisecs < 0 || loaded_age_millisecs > max_age_millisecs))
                    {                                                                                           // age invalid, or older than allowed
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {                                                                                           // playlist loaded OK
                        playlist = loader.parsePlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, while current_playlist is assigned
                        // later in onHandleIntent only if no cancel was seen.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fe)
            {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null playlist or null/empty filename skips the write and falls to the ERROR_SAVING tail;
     * success returns early, and an IOException also reaches the tail.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any reading loader; onDestroy leaves the loader alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try                                                                                                 // throws IOException
            {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ie)
            {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Called after the queue drains or after stopSelf; the loader is set to cancel immediately
        // only when not saving and still pending or running, and a live expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the read so isLoadingOrExpanding is true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day. createLoadIntent
                // always sends 0, which turns the age check off.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any of three signals counts as cancelled, including an expander left
                    // cancelled by an earlier expand in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent bcast_intent = new Intent();
                            bcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // current_playlist changes only on a successful, uncancelled load,
                            // before the broadcast goes out.
                            current_playlist = playlist;
                            bcast_intent.putExtra(EXTRA_FILENAME, filename);
                            bcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bcast_intent);
                        }
                        else
                        {
                            Intent bcast_intent = new Intent();
                            bcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING when set by
                            // loadPlaylist, telling receivers why nothing was loaded.
                            bcast_intent.putExtra(EXTRA_STATUS, status.name());
                            bcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcast_intent);
                        }
                    }
                    else
                    {                                                                                               // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {                                                                                                   // filename null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Persisted first so isExpanding and isSavingOrExpanding report true during the
                // work.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during the expand does not change the
                // source.
                final Playlist unexpanded_playlist = current_playlist;
                if (unexpanded_playlist != null)
                {
                    String unexpanded_playlist_id = unexpanded_playlist.id;
                    Playlist expanded_playlist;
                    // Callers must supply all four ids: the default 0 is not a valid resource id,
                    // and getStringArray would throw Resources.NotFoundException.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null) == true, so save follows the
                    // flag alone and savePlaylist then rejects the null name with ERROR_SAVING; an
                    // empty name always disables saving.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before starting returns at once, before any resource is read.
                    if (cancelled)
                    {                                                                                               // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded_playlist.id);
                        expanded_playlist = null;
                        return;
                    }
                    else if (unexpanded_playlist != null)
                    {
                        Resources local_res = this.getResources();
                        if (local_res != null)
                        {
                            // Stored in the field so a cancel on the main thread can reach it; id,
                            // title, description, author and artworkUrl carry over from the
                            // unexpanded playlist.
                            expander = new Playlist.PlaylistExpander(unexpanded_playlist.id, unexpanded_playlist.title);
                            if (expander != null)
                            {
                                String[] filenames = local_res.getStringArray(files_res_id);
                                String[] titles = local_res.getStringArray(titles_res_id);
                                String[] descriptions = local_res.getStringArray(descriptions_res_id);
                                String[] track_types = local_res.getStringArray(track_types_res_id);
                                expander.description = unexpanded_playlist.description;
                                expander.author = unexpanded_playlist.author;
                                expander.artworkUrl = unexpanded_playlist.artworkUrl;
                                // The four arrays go in this fixed order: files, titles,
                                // descriptions, track types.
                                expanded_playlist = expander.expand(filenames, titles, descriptions, track_types).build();
                            }
                            else
                            {                                                                                           // expander == null
                                expanded_playlist = null;
                            }
                        }
                        else
                        {                                                                                               // local_res == null
                            expanded_playlist = null;
                        }
                    }
                    else
                    {                                                                                                   // unexpanded_playlist == null
                        expanded_playlist = null;
                    }
                    // Checked after build(), so a cancel arriving during expand discards the
                    // result.
                    if (expander != null && expander.isCancelled())
                    {                                                                                                   // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded_playlist_id);
                    }
                    else
                    {
                        if (expanded_playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before
                            // current_playlist is replaced.
                            AudioService.onPlaylistExpanded(expanded_playlist);
                            Intent bcast_intent = new Intent();
                            bcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            current_playlist = expanded_playlist;
                            bcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            broadcaster.sendBroadcast(bcast_intent);
                            // Saving comes after the expanded broadcast, so status moves EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (save)
                            {
                                savePlaylist(expanded_playlist, filename);
                            }
                        }
                        else
                        {                                                                                               // expanded_playlist == null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpanded_playlist_id);
                        }
                    }
                }
                else
                {                                                                                                           // unexpanded_playlist == null
                    // No playlist was loaded, so the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If nothing is loaded, current_playlist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(current_playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {                                                                                                               // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a cancel
     * reaches a load or expand already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Sets IMMEDIATE cancel mode on the loader; the expander is cancelled
                    // directly, and the worker checks both after its current step.
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Requests destruction of the service, which leads to onDestroy above.
                stopSelf();
            }
        }
        // Still called for every action, including cancel, so the intent also enters the worker
        // queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
