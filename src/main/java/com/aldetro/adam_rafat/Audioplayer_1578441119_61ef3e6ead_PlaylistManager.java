/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions and extras use the prefixes
 * below. Every status change goes through setStatus, which keeps it in a field and also writes it
 * to private SharedPreferences, so the static is…-checks can read it from any context without a
 * service instance. A successful load or expand replaces the static currentPlaylist, and later
 * expand and save requests work on whatever it then holds. Cancel intents are caught in
 * onStartCommand on the main thread, where they set flags that the worker checks after loading or
 * expanding.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578441119_61ef3e6ead_PlaylistManager extends IntentService {
private static final String ACTION_PREFIX = "com.aldetro.sample_owner.Audioplayer_1578441119_61ef3e6ead.PlaylistManager.";
private static final String PREFERENCES_GROUP_NAME = "com.aldetro.sample_owner.Audioplayer_1578441119_61ef3e6ead.PlaylistManager";

// Intent actions
private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

// Broadcast actions
private static final String BROADCAST_PLAYLIST_LOADED = 
	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED = 
	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED = 
	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

/**
 * Extras use a different prefix from actions, so receivers must read them with these constants
 * rather than building names from getActionPrefix.
 */
private static final String EXTRA_PREFIX = "com.aldetro.sample_owner.PlaylistManager.extra.";

// Extra data
private static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
private static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

/**
 * Key inside the PREFERENCES_GROUP_NAME file; its value is a PlaylistStatus name, parsed back with
 * valueOf in getStatus.
 */
private static final String PREFKEY_STATUS                 = "STATUS";

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent carries no max-age extra at
 * all.
 */
private static final long DEFAULT_MAX_AGE_MILLISECS = 
	24 * 60 * 60 * 1000;

/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker, and both sides read and write these fields.
 */
private volatile Playlist.PlaylistLoader   playlistLoader;
private volatile Playlist.PlaylistExpander playlistExpander;
private              LocalBroadcastManager broadcaster;
private volatile     boolean               cancelled;
private volatile     PlaylistStatus        status = PlaylistStatus.UNKNOWN;
/**
 * Static, so it outlives each service instance and is shared by the static accessors and every
 * request.
 */
private static       Playlist              currentPlaylist;

public Audioplayer_1578441119_61ef3e6ead_PlaylistManager() {
	super("Audioplayer_1578441119_61ef3e6ead_PlaylistManager");
}

/**
 * Stores a max age of 0, which turns off the staleness check in loadPlaylist, so a file loaded
 * through this intent is accepted whatever its age.
 */
static Intent createLoadIntent(Context context, String fileName) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578441119_61ef3e6ead_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, fileName);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * Returns null when the file is stale or missing, or an I/O error occurs. If
 * readFile reports cancelled, no status is set here and it stays as the caller left it; if it
 * reports failed, the status is ERROR_LOADING.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null) {
		try {
			// Taken before the file is read. A timestamp in the future gives a negative age and
			// also counts as stale. Example: with the one-day default, a file 25 h old gives age
			// 90,000,000 > 86,400,000, so STALE.
			long now = System.currentTimeMillis();
			playlistLoader.readFile(this, fileName);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.fileTimestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistLoader.parsePlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent checks for cancellation and
				// stores the playlist in currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return null;
}

/**
 * Reads the value written by saveStatus and gives UNKNOWN when the key was never written; a stored
 * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_GROUP_NAME, 
		Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
		status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}


public static String getActionPrefix() {
	return ACTION_PREFIX;
}

static void setCurrentPlaylist(Playlist currentPlaylist) {
	Audioplayer_1578441119_61ef3e6ead_PlaylistManager.currentPlaylist = currentPlaylist;
}

/**
 * An empty file name counts as missing; either missing argument gives ERROR_SAVING and an error
 * broadcast with no playlist id, while success moves the status SAVING then SAVED and sends
 * BROADCAST_PLAYLIST_SAVED with the file name.
 */
private void savePlaylist(Playlist playlist, String fileName) {
	if (playlist == null || fileName == null || "".equals(fileName)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	else {
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.writeFile(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}

/**
 * Keeping the field and the stored value in step matters: broadcasts read the field, while the
 * static getters read only the stored value.
 */
private void setStatus(PlaylistStatus status) {
	this.status = status;
	saveStatus(PREFKEY_STATUS, status);
}

private void broadcastPlaylistSaved(String fileName) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	broadcaster.sendBroadcast(broadcastIntent);
}

private void saveStatus(String key, PlaylistStatus val) {
	SharedPreferences prefs = getSharedPreferences(PREFERENCES_GROUP_NAME, 
		Context.MODE_PRIVATE);
	if (prefs == null) {
		return;
	}
	SharedPreferences.Editor editor = prefs.edit();
	if (editor == null) {
		return;
	}
	editor.putString(key, val.name());
	// commit writes synchronously, so the new status is visible to getStatus as soon as setStatus
	// returns.
	editor.commit();
}

/**
 * The status extra comes from the field, so callers set the status before calling this; a null
 * file name or id leaves that extra out.
 */
private void broadcastError(String fileName, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (fileName != null) {
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	}
	if (playlistId != null) {
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(broadcastIntent);
}

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

/**
 * These checks see only the last stored status, which stays in preferences after the service
 * stops.
 */
static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate() {
	super.onCreate();
	// Every broadcast goes through this manager, so it must exist before onHandleIntent runs; the
	// framework calls onCreate first.
	broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A save in progress is left to finish; other pending or running loader work is switched to
	// immediate cancel.
	if (status != PlaylistStatus.SAVING) {
		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;  
		}
	}
	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
		playlistExpander.cancel();  
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before the file name is checked, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel that arrives during the load turns
			// even a successfully parsed playlist into CANCELLED_LOADING, and currentPlaylist is
			// not replaced.
			if (cancelled
			|| (playlistLoader != null && playlistLoader.isCancelled())
			|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A null result covers stale, missing and failed files; the status extra (STALE,
			// NOT_FOUND or ERROR_LOADING) tells receivers which.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
				// Each id names a string-array resource; the four arrays are passed to the
				// expander in this order.
				int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName           = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off; a missing name (null) still uses the extra,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current playlist's id and title, and
							// copies its description, author and artwork URL.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files            = resources.getStringArray(filesResId);
								String[] titles           = resources.getStringArray(titlesResId);
								String[] descriptions     = resources.getStringArray(descriptionsResId);
								String[] trackTypes       = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author     = playlist.author;
								playlistExpander.artworkUrl       = playlist.artworkUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation wins over any result, so a finished expansion is dropped if the
				// expander reports cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after expansion succeeds, and the
						// EXPANDED broadcast goes out before the optional save, so receivers see
						// it before SAVED or the save error.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither a file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// Set here as well as inside savePlaylist, so isSavingOrExpanding is already true
			// while the file name is read.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread for every start request, so a cancel reaches the loader and expander
	// while the worker is still busy instead of waiting in the queue behind the current request.
	if (intent != null) {
		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;  
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
			// that is still pending or running.
			stopSelf();
		}
	}
	// The cancel intent is still handed to the superclass, so it is also queued and later reaches
	// the empty ACTION_CANCEL branch.
	return super.onStartCommand(intent, flags, startId);
}
}
