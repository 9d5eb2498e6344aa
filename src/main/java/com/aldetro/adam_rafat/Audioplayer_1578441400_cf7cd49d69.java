/*
 * Shows a playlist as a two-column grid of track titles and hands tapped tracks to a track lookup
 * whose results fill an info dialog. A local broadcast receiver either expands the shipped arrays
 * when the playlist manager reports no playlist, or copies the current playlist into the grid. A
 * bound cache service handles long presses. Subclasses override lookupCallback and supply their
 * own track fields. Their callbacks use dispatchLookupResult, composeTrackDialog and showTrackInfo
 * here, and onCreateDialog then builds dialog 3 (progress) and dialog 2 (trackDialogText).
 */
package com.aldetro.adam_rafat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen. It loads its playlist through Audioplayer_Main_PlaylistManager,
 * expanding and saving it from the shipped arrays when there is no playlist file yet, and shows
 * the tracks in a grid. A tap on a track looks it up in the track catalog (dialog 3 while looking
 * up, dialog 2 with the track's info); a long press downloads it into the AudioCacheService
 * cache.
 */
public class Audioplayer_1578441400_cf7cd49d69 extends Activity {
    /**
     * Column count given to the grid layout manager in onCreate.
     */
    private static final int TRACK_COLUMNS = 2;
    /**
     * All three action names share the playlist manager's prefix, so they stay in line with what
     * that manager uses.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            Audioplayer_Main_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audioplayer_Main_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            Audioplayer_Main_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Written by some screens' error listeners when the error code is -3 or -1.
     */
    String lookupMessage;
    String title;
    String artist;
    String album;
    String label;
    String subtitle;
    String location;
    /**
     * Gates the track line: while false, showTrackInfo clears it.
     */
    boolean trackInfoLoaded;
    /** Dialog 2's text, composed from a screen's track fields. */
    String trackDialogText = "";
    /**
     * Created in onCreate; tap handlers use it, so taps are only handled after onCreate has run.
     */
    TrackLookup trackLookup;
    /**
     * Null until the binding connects and again after a disconnect; long presses check for this.
     */
    AudioCacheService cacheService;
    TextView trackInfoView;
    RecyclerView trackList;
    /**
     * Shared by the adapter and the playlist receiver; only the receiver changes it, and it then
     * notifies the adapter.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Each cell is a padded TextView that shows one track title.
     */
    private final RecyclerView.Adapter<TrackHolder> adapter = new RecyclerView.Adapter<TrackHolder>() {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(16, 16, 16, 16);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Storing the item on the holder gives the click handlers the track that is bound now,
            // even after the view is recycled for another position.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    /**
     * Receives the three playlist actions registered in onCreate.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A not-loaded report starts the expansion instead of touching the grid; any other
            // registered action refills the grid from the current playlist.
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No playlist file yet (or a stale one): expand the shipped arrays, then save.
                Audioplayer_Main_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                        getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
                // Expands the shipped track arrays and saves them under this screen's playlist
                // file name.
                startService(Audioplayer_Main_PlaylistManager.createExpandIntent(
                        Audioplayer_1578441400_cf7cd49d69.this, R.array.track_files,
                        R.array.track_titles, R.array.track_descriptions, R.array.track_types,
                        playlistFilename()));
            } else {
                // Clearing before adding keeps a repeated broadcast from duplicating tracks.
                tracks.clear();
                tracks.addAll(Audioplayer_Main_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast unchecked; any other binder type would throw ClassCastException
            // here.
            cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
            // Points the service at this screen's own cache file as soon as it connects.
            cacheService.switchToCache(cacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes long presses return false until the service connects
            // again.
            cacheService = null;
        }
    };

    /**
     * Holds one grid cell and its bound item; a tap looks the track up, and a long press downloads
     * it.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Shows the progress dialog before the lookup starts; every callback path later
            // removes it.
            showDialog(3);
            // Uses the overridable factory, so each subclass gets its own listener for the same
            // item.
            trackLookup.lookup(item, lookupCallback(item));
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true only when the service is connected and accepts the download, which
            // consumes the long press.
            return cacheService != null && cacheService.downloadFile(item.url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        trackInfoView = (TextView) findViewById(R.id.track_info);
        trackList = (RecyclerView) findViewById(R.id.track_list);
        // Lays the titles out in TRACK_COLUMNS (2) columns.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(adapter);
        trackLookup = new TrackLookup(this);
        // The receiver is registered before the load service is started, so the load's broadcast
        // already has a listener.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Asks the playlist manager to load this screen's own playlist file; the result comes back
        // as one of the registered broadcasts.
        startService(Audioplayer_Main_PlaylistManager.createLoadIntent(this, playlistFilename()));
        // BIND_AUTO_CREATE starts the cache service if it is not running; cacheService is set only
        // in the connection callback.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters and unbinds before super.onDestroy, undoing the two registrations made in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Each screen keeps its own playlist file. */
    String playlistFilename() {
        // The subclass name keeps screens apart; for example, Audioplayer_1578441169_67497c6b02
        // gets "Audioplayer_1578441169_67497c6b02.playlist".
        return getClass().getSimpleName() + ".playlist";
    }

    /** Each screen keeps its own audio cache file. */
    String cacheFilename() {
        // Built the same way as the playlist name, with ".cache" as the suffix.
        return getClass().getSimpleName() + ".cache";
    }

    /** The callback a track lookup reports to; each screen has its own. */
    TrackLookup.LookupCallback lookupCallback(AudioItem item) {
        // Subclasses override this so that their nested listener receives the result.
        return new ItemLookupListener(this, item);
    }

    /**
     * A match fetches the track's details for the details callback; no match runs the fallback,
     * and a failure the failed runnable, on the UI thread.
     */
    void dispatchLookupResult(LookupResult result, ItemCallback details, Runnable fallback, Runnable failed) {
        // Only the match path goes through fetchDetails; for the other two kinds, the runnable is
        // posted to the UI thread.
        if (result.kind == LookupResult.Kind.MATCH)
            trackLookup.fetchDetails(result, details);
        else
            runOnUiThread(result.kind == LookupResult.Kind.NO_MATCH ? fallback : failed);
    }

    /** Dialog 2 shows the non-empty fields, one a line. */
    void composeTrackDialog(String... fields) {
        // For ("Song", "", "LP") the text is "Song\nLP"; an empty field leaves no blank line.
        trackDialogText = joinFilled("\n", fields);
    }

    /** Shows the fields of the track whose info is loaded on the screen, or nothing. */
    void showTrackInfo(boolean loaded, String... fields) {
        // For ("Song", "Band") the line reads "Song - Band"; with loaded false it is cleared
        // whatever the fields hold.
        trackInfoView.setText(loaded ? joinFilled(" - ", fields) : "");
    }

    /**
     * Keeps the order of the fields, drops each null or empty one and joins the rest; when every
     * field is empty, the result is an empty string.
     */
    private static String joinFilled(String separator, String... fields) {
        List<String> filled = new ArrayList<>();
        for (String field : fields) {
            if (!TextUtils.isEmpty(field))
                filled.add(field);
        }
        return TextUtils.join(separator, filled);
    }

    /**
     * Builds the three callbacks for one item and lets dispatchLookupResult pick which one runs.
     */
    static void handleLookupResult(Audioplayer_1578441400_cf7cd49d69 owner, AudioItem item, LookupResult result) {
        owner.dispatchLookupResult(result, new ItemDetailsCallback(owner, item),
                new ItemFallbackRunnable(owner, item), new LookupFailedRunnable(owner));
    }

    /** Forgets the previous track's info and its dialog 2. */
    static void resetTrackInfo(Audioplayer_1578441400_cf7cd49d69 owner) {
        owner.trackInfoLoaded = false;
        // Android reuses a managed dialog after creating it once, so dialog 2 must be removed for
        // the next showDialog(2) to call onCreateDialog with new text.
        owner.removeDialog(2);
    }

    static void prepareTrackDialog(Audioplayer_1578441400_cf7cd49d69 owner) {
        // Dialog 2 lists these six fields in this order.
        owner.composeTrackDialog(owner.title, owner.artist, owner.album, owner.label,
                owner.subtitle, owner.location);
    }

    static void refreshTrackView(Audioplayer_1578441400_cf7cd49d69 owner) {
        // Only the title and artist feed the track line.
        owner.showTrackInfo(owner.trackInfoLoaded, owner.title, owner.artist);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track));
            return dialog;
        }
        // Dialog 2 reads trackDialogText once, when it is created, so the text must be composed
        // before showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackDialogText)
                    .setPositiveButton(R.string.close, null)
                    .create();
        }
        // Other ids fall through to the Activity default.
        return super.onCreateDialog(id);
    }
}
