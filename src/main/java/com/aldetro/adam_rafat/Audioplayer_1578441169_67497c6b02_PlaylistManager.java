/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. onHandleIntent handles
 * intents one at a time on the worker thread and dispatches on the action. onStartCommand runs
 * first on the main thread, so a CANCEL request can set the cancel flag and stop the running
 * loader or expander before queued work reaches it. setStatus keeps the current stage in a
 * volatile field and also writes it to shared preferences, which lets static helpers such as
 * isLoading read it. A static field holds the loaded playlist and is shared by LOAD, EXPAND and
 * SAVE, so EXPAND and SAVE depend on an earlier LOAD or a call to setLoadedPlaylist.
 */
package com.aldetro.adam_rafat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class that implements tasks for loading, expanding, and saving playlists.
 */

public class Audioplayer_1578441169_67497c6b02_PlaylistManager extends IntentService 
{

	/**
	 * The same string also names the preferences file that readStatus and saveStatus use.
	 */
	private static final String NAME_PREFIX = "com.example.player_app.Audioplayer_1578441169_67497c6b02.PlaylistManager";
	private static final String ACTION = NAME_PREFIX + ".action";
	private static final String BROADCAST = NAME_PREFIX + ".broadcast";
	private static final String EXTRA = "com.example.player_app.PlaylistManager.extra";
	private static final String PREFS_NAME = NAME_PREFIX;

	public static final String
		ACTION_LOAD = ACTION + ".LOAD",
		ACTION_EXPAND = ACTION + ".EXPAND",
		ACTION_SAVE = ACTION + ".SAVE",
		ACTION_CANCEL = ACTION + ".CANCEL",
		BROADCAST_ERROR = BROADCAST + ".ERROR",
		BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED",
		EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID",
		EXTRA_FILENAME = EXTRA + ".FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA + ".STATUS",
		EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";

	/**
	 * Fallback max age when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 =
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;
	/**
	 * Only a CANCEL intent in onStartCommand sets this, and nothing resets it. Once set, every
	 * later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on another thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save replace this field, so onStartCommand and onDestroy always act on
	 * the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance and later intents can see it. A successful LOAD
	 * or EXPAND sets it, and so does setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1578441169_67497c6b02_PlaylistManager() 
	{
		super("Audioplayer_1578441169_67497c6b02_PlaylistManager");
	}
	
	/* Creates an intent to load a playlist. */
static android.content.Intent createLoadIntent(android.content.Context ctx, String filename) {
	
	/* Intent parameters: the action, a uri or null, the context, and the class
	 * that handles the intent.
	 */  android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, ctx,
			Audioplayer_1578441169_67497c6b02_PlaylistManager.class);
	
	// onHandleIntent rejects a null or empty filename with ERROR_LOADING.
	intent.putExtra(EXTRA_FILENAME, filename);
	
	/* A max age of 0 means no age restriction. */
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
			0L);
	
	// Putting 0L matters: if the extra were absent, onHandleIntent would fall back to a one-day
	// limit.
	return intent;
	
} // end createLoadIntent()

	
	/* Loads a playlist from a file. The max age in milliseconds determines
	 * how old a loaded playlist file can be before the loading is aborted.
	 * Set maxAgeMillis to 0 if you don't want any restriction.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			
			try {
				
				// The time is taken before readFile, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// If the loader reports cancelled or failed, nothing is parsed and null is returned.
				// A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
					// now, the playlist is STALE. A timestamp later than now gives a negative age, which
					// is also STALE.
					long age = now - loader.fileTimestamp;
					if(maxAgeMillis <= 0
					|| (age >= 0 && age <= maxAgeMillis)) {
						
						// Parsing happens only for a fresh file, and this is the only path that
						// returns a non-null playlist. AudioService is told before onHandleIntent
						// broadcasts the result.
						playlist = loader.parsePlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					
					else {
						setStatus(PlaylistStatus.STALE);
					}
					
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
			
			catch(FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
}
	
	static PlaylistStatus readStatus(ContextWrapper cw) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			// If nothing is stored, the result is UNKNOWN. valueOf throws IllegalArgumentException
			// when the stored text is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() 
	{
		// Every ACTION_ and BROADCAST_ constant starts with this prefix, including the trailing
		// dot. The EXTRA_ constants do not.
		return NAME_PREFIX + ".";
	}
	
	static void setLoadedPlaylist(Playlist plist) 
	{
		loadedPlaylist = plist;
	}
	private void savePlaylist(Playlist plist, String savedFileName) 
	{
		// Bad input fails before a loader is made. broadcastError leaves out the filename when it
		// is null.
		if(plist == null || savedFileName == null || "".equals(savedFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to write it. onDestroy does not cancel it while the status
		// is SAVING, so a save can finish.
		loader = new Playlist.PlaylistLoader(plist);
		if(loader == null) { return; }
		
		try {
			loader.writeFile(this, savedFileName);
			// SAVED is stored before the broadcast, so a receiver that calls readStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(savedFileName);
		}
		
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFileName, null);
		}
		
		
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this call
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String savedFileName) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, savedFileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String what, PlaylistStatus value) 
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		
		if(prefs != null) {
			
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(what, value.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * The broadcast carries the current status, so each caller runs setStatus first, and every
	 * caller here does.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
		if(playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) 
	{
		return(readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) 
	{
		// EXPANDING counts as loading, and isSaving also counts it as saving, because an expand
		// may be followed by a save.
		PlaylistStatus status = readStatus(cw);
		return(status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) 
	{
		PlaylistStatus status = readStatus(cw);
		return(status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// All broadcasts go through this manager, so they are delivered only within the app's
		// process. onCreate must run before any broadcast is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancellation is requested by setting cancelMode to IMMEDIATE. A save in progress is
		// excluded.
		if(status != PlaylistStatus.SAVING
		&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null) { return; }
		String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day. createLoadIntent always puts 0, which means no limit.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			
			if(filename != null && !"".equals(filename)) {
				
				Playlist plist = loadPlaylist(filename, maxAge);
				// Check whether loading was cancelled
				if(cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				else if(plist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				else {
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so a receiver that calls
					// getLoadedPlaylist gets this one.
					loadedPlaylist = plist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
			}
			
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			
		}
		else if(ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			Playlist plist = getLoadedPlaylist();
			if(plist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String idBeingExpanded = plist.id;
			Playlist expandedPlaylist = null;
			// All four ids default to 0 and are passed straight to getStringArray, so each must
			// name a real string-array resource.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off no matter what the extra says.
			boolean saveAfterExpanding = !"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			
			// This check catches a cancel that arrived before any resources are read.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, idBeingExpanded);
				return;
			}
			
			else {
				
				Resources res = getResources();
				if(res != null) {
					expander = new Playlist.PlaylistExpander(plist.id, plist.title); 
					if(expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.title = plist.title;
						expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
					}
				}

			}
			
			// This test runs before the result is used, so a cancel during expansion wins even if
			// a playlist was built.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, idBeingExpanded);
			}
			
			else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one, so a later SAVE writes the
				// expanded version.
				loadedPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, idBeingExpanded);
			}
			
		}
		
		else if(ACTION_SAVE.equals(action)) {
			// This sets SAVING up front. savePlaylist sets it again unless its input is invalid,
			// in which case it sets ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist plist = loadedPlaylist;
			String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(plist, savedFileName);
		}
		
		else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// is already running instead of waiting behind it. The CANCEL intent is still passed to
		// super.
		if(intent != null
		&& ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if(loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
