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
 * IntentService, so LOAD, SAVE and EXPAND intents run one at a time on a worker thread. The status
 * is also persisted to SharedPreferences so other components can query it through the static
 * readers without binding.
 */
public class Audioplayer_1578441219_7547caa1a1_PlaylistManager extends IntentService {


	/** Status of a Playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Cancelled flag. */
	private volatile boolean cancelled;

	/** Current Playlist. */
	private static Playlist currentPlaylist;

	/** Broadcast Manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastManager must be set here, since every result path in onHandleIntent ends in a
	 * broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audioplayer_1578441219_7547caa1a1_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audioplayer_1578441219_7547caa1a1_PlaylistManager");
	}

	/**
	 * 	Save a Playlist.
	 *  @param playlist The Playlist to save.
	 *  @param filename The name of the file to save the Playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// An empty or null filename fails without touching the loader. broadcastError leaves the
		// filename extra out when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is recorded before writing. isSavingOrExpanding reports the save, and onDestroy
		// leaves the write running.
		updateStatus(PlaylistStatus.SAVING);

		// Replace the old loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		// Save the Playlist.
		try {
			loader.writeFile(this, filename);
			// Status is committed before the broadcast, so receivers that call readStatus see
			// SAVED.
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
            e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * 	Load a Playlist.
	 *  @param filename The name of the file to load the Playlist from.
	 *  @param maxAge The maximum age of the Playlist in milliseconds, or 0 for any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Replace the old Loader.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) return null;

		try {
			// The start time is taken before reading, so a slow read does not make the playlist
			// older.
			long startTime = System.currentTimeMillis();
			// Load the Playlist.
			loader.readFile(this, filename);
			// A failure sets ERROR_LOADING. A cancel returns null without changing the status; the
			// caller inspects the cancellation flags itself.
			if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;

			// Are we within the grace period?
			long age = startTime - loader.fileTimestamp;
			// With maxAge 86,400,000 and a timestamp two hours before the start, age is 7,200,000,
			// so the playlist is fresh. A negative age (timestamp after the start) is stale unless
			// maxAge is 0 or less.
			boolean fresh = maxAge <= 0 || (age >= 0 && age <= maxAge);
			// Return early if the Playlist is not fresh.
			if (!fresh) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			// Return the Playlist if it's fresh.
			Playlist playlist = loader.parsePlaylist(this);
			// FRESH is set before AudioService is notified and before the caller broadcasts.
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;

		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; both reach
			// receivers through the not-loaded broadcast.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
            e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Gets the Action prefix for this Service.
	 * @return The Action prefix for this Service.
	 */
	public static String getActionPrefix() { return "com.example.sample_user.Audioplayer_1578441219_7547caa1a1.PlaylistManager."; }

	/**
	 * Set the current Playlist.
	 * @param pl The new current Playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Static, so the playlist outlives this service instance. broadcastLoaded and
		// broadcastExpanded also replace it.
		currentPlaylist = pl;
	}

	/**
	 * Get the current Playlist.
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current status of this service.
	 * @param status The status to set.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts, and the stored copy feeds readStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}

    /** Reads the Playlist status. */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
            // constant breaks statuses already persisted.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Whether this Service is expanding the Playlist.
     * @param wrapper The ContextWrapper used to read the status.
	 * @return True if this Service is expanding the Playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reflects the last persisted status, not whether the service is still alive.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether this Service is expanding or loading the Playlist.
     * @param wrapper The ContextWrapper used to read the status.
	 * @return True if this Service is expanding or loading the Playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether this Service is expanding or saving the Playlist.
     * @param wrapper The ContextWrapper used to read the status.
	 * @return True if this Service is expanding or saving the Playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the current Service status to the SharedPreferences.
	 * @param key The key to use.
	 * @param status The PlaylistStatus to save.
	 */
	private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the broadcast that follows
		// it.
		editor.commit();
	}

	/**
	 * Sends the PLAYLIST_SAVED broadcast to the components of the application.
     * @param filename The name of the file the playlist was saved with.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		// Receivers' intent filters must include CATEGORY_DEFAULT, or this broadcast will not
		// match them.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the ERROR broadcast to the components of the application.
     * @param filename The name of the file related to the error.
     * @param playlistId The ID of the playlist related to the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// One ERROR action serves load, save and expand; the status extra tells them apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers see the extra as absent.
		if(filename != null)
		intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/** Name of the SharedPreferences holding the status. */
	private static final String PREFS_NAME = "com.example.sample_user.Audioplayer_1578441219_7547caa1a1.PlaylistManager";

	// Intent Extras

	/** Load action. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Save Action. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Expand action. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Cancel action. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Filename Extra. */
	private static final String EXTRA_FILENAME = "com.example.sample_user.PlaylistManager.extra.FILENAME";

	/** Playlist ID Extra. */
	private static final String EXTRA_PLAYLIST_ID = "com.example.sample_user.PlaylistManager.extra.PLAYLIST_ID";

	/** Status Extra. */
	private static final String EXTRA_STATUS = "com.example.sample_user.PlaylistManager.extra.STATUS";

	/** Track Types Extra. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sample_user.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Files Extra. */
	private static final String EXTRA_FILES_RES_ID = "com.example.sample_user.PlaylistManager.extra.FILES_RES_ID";

	/** Titles Extra. */
	private static final String EXTRA_TITLES_RES_ID = "com.example.sample_user.PlaylistManager.extra.TITLES_RES_ID";

	/** Descriptions Extra. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sample_user.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Flag designating whether to save the Playlist after expanding it. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sample_user.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Maximum age Extra. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sample_user.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Creates an Intent with the correct properties to load a Playlist.
	 * @param context The Context of the Application.
	 * @param filename The name of the file to load the Playlist from.
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578441219_7547caa1a1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a playlist of any age. The one-day default in onHandleIntent
		// applies only when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called when the Service is stopping.
     * Stops the loader and the expander if they are running.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to complete; any other read or write is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles a start request.
     * The status of this Service can be queried using readStatus().
     * An intent with ACTION_CANCEL cancels the running loader and expander and stops this Service.
	 * @param intent The Intent that started this Service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while another intent is still being
		// handled. The flag stays set for the rest of this instance.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without an id stops the service even if other intents are still
				// queued.
				this.stopSelf();
			}
		}

		// The intent is still queued, so ACTION_CANCEL also reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the queued intents.
     * Possible intents:
     * (1) ACTION_LOAD to load a Playlist.
     * (2) ACTION_SAVE to save a Playlist.
     * (3) ACTION_EXPAND to expand a Playlist.
	 * @param intent The Intent to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handle ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so isLoadingOrExpanding is true from the
				// start.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long grace = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, grace);
				// Handle the case when the Service has been cancelled or not.
				if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
					// Cancellation overrides the status loadPlaylist set, and a loaded playlist is
					// not made current.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// The not-loaded broadcast carries whatever status loadPlaylist left.
					if (loadedPlaylist != null)
					broadcastLoaded(filename, loadedPlaylist);
					else
					broadcastNotLoaded(filename, loadedPlaylist);
				}
				return;
			}
			// Handle ACTION_EXPAND
			if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Only the Playlist loaded in memory can be expanded.
				Playlist pl = currentPlaylist;
				if (pl == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured so later error broadcasts still name the source playlist.
				String playlistId = pl.id;
				// Each id defaults to 0; expansion needs all four to name string-array resources.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				// Do not proceed if this Service has been cancelled.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					// Proceed if there is a Playlist loaded in memory.
					if (pl != null) {
						// Get resources (if possible).
						Resources res = getResources();
						if (res != null) {
							// Add the tracks to the Playlist.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typesResId);
								// Setup the expander using the ones found in memory.
								expander.description = pl.description;
								expander.author = pl.author;
								expander.artworkUrl = pl.artworkUrl;
								expander.category = pl.category;
								// Expand the Playlist.
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}
				}
				// Handle the case when the expander has been cancelled.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Broadcast if the Playlist has been expanded.
				if (expanded != null) {
					// broadcastExpanded replaces currentPlaylist with the expanded playlist.
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					broadcastExpanded(expanded);
					// Save the expanded Playlist if it was requested.
					if(save){
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// Handle ACTION_SAVE
			if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// With no playlist in memory, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// Handle ACTION_CANCEL
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand().
			}
		}
	}

	/******************** BROADCASTS ********************/

	/**
	 * Sends the PLAYLIST_LOADED broadcast to the components of the application.
	 * @param filename The name of the file the playlist was loaded from.
	 * @param playlist The loaded playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist changes only on a successful, uncancelled load.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the PLAYLIST_NOT_LOADED broadcast to the components of the application.
	 * @param filename The name of the file the playlist was not loaded from.
	 * @param playlist The unloaded playlist.
	 */
	private void broadcastNotLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the PLAYLIST_EXPANDED broadcast to the components of the application.
	 * @param playlist The Newly expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist == null) return;
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/******************** END OF BROADCASTS ********************/

}
