/*
 * Drives Audioplayer_Main_PlaylistManager through intents only. An expand builds the current
 * playlist from four resource arrays and saves it to a file. A load reads a file back subject to a
 * maximum age, and a cancel ends the next job. Each test starts intents with startService and then
 * calls runStartedServices, so the whole job and its broadcasts are finished before the asserts.
 * The results are read from the collected broadcasts, the manager's static current playlist and
 * its stored status. The last test repeats the load and cancel paths on each copy class, reading
 * each copy's action and extra prefixes from its own constants.
 */
package com.aldetro.adam_rafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." or "broadcast." and a name.
     */
    private static final String PREFIX = Audioplayer_Main_PlaylistManager.getActionPrefix();
    /**
     * Extra keys use this fixed prefix, which is separate from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.aldetro.jane_doe.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        // A fresh Host per test clears static state; it listens for the manager's five broadcasts.
        host = new Host().listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // An expand needs a current playlist, as the third test shows, so each test starts with an
        // empty one.
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("mine", "My tracks").build());
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing was received, which fails the test.
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private void load(String filename, long maxAge) {
        Intent load = Audioplayer_Main_PlaylistManager.createLoadIntent(app, filename);
        // The maximum age rides in an extra.
        load.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", maxAge);
        app.startService(load);
        // Delivers the load, and any intent started before it, and waits for the result.
        host.runStartedServices();
    }

    /**
     * Pairs the arrays by index: track i must have titles[i] and files[i], and the count must
     * equal the files array length.
     */
    private void assertShippedTracks(Playlist playlist) {
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] files = app.getResources().getStringArray(R.array.track_files);
        List<AudioItem> tracks = playlist.tracks;
        assertEquals(files.length, tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(titles[i], tracks.get(i).title);
            assertEquals(files[i], tracks.get(i).url);
        }
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        app.startService(Audioplayer_Main_PlaylistManager.createExpandIntent(app, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "mine.playlist"));
        host.runStartedServices();

        // The expanded broadcast comes before the saved one, and nothing else arrives.
        assertEquals(List.of(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"), host.actions());
        assertEquals("mine", host.broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID"));
        assertShippedTracks(Audioplayer_Main_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Main_PlaylistManager.readStatus(app));

        // Clearing the current playlist means the load below must rebuild it from the saved file.
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(null);
        load("mine.playlist", 0L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Audioplayer_Main_PlaylistManager.getCurrentPlaylist();
        assertEquals("My tracks", loaded.title);
        assertShippedTracks(loaded);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Main_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_Main_PlaylistManager.isLoading(app));
    }

    @Test
    public void loadEndsStaleNotFoundErrorOrCancelled() {
        app.startService(Audioplayer_Main_PlaylistManager.createExpandIntent(app, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "old.playlist"));
        host.runStartedServices();
        File file = app.getFileStreamPath("old.playlist");
        // Back-dates the file by 60000 ms, well past the 1000 ms maximum the next load allows, so
        // that load ends STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 60000L));

        load("old.playlist", 1000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA_PREFIX + "extra.STATUS"));

        load("missing.playlist", 0L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_PREFIX + "extra.STATUS"));

        load("", 0L);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_Main_PlaylistManager.readStatus(app));

        // The cancel is only recorded here. The next runStartedServices delivers it before the
        // load, in start order, so the load ends CANCELLED_LOADING.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audioplayer_Main_PlaylistManager.class));
        load("old.playlist", 0L);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA_PREFIX + "extra.STATUS"));
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnErrorAndStatusQueriesFollowTheStoredStatus() {
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audioplayer_Main_PlaylistManager.createExpandIntent(app, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, "mine.playlist"));
        host.runStartedServices();
        assertEquals(List.of(PREFIX + "broadcast.ERROR"), host.actions());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_Main_PlaylistManager.readStatus(app));

        // Writes the status straight into the manager's preferences, whose name is PREFIX without
        // its last character. An EXPANDING status makes all three queries true.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_Main_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_Main_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_Main_PlaylistManager.isSaving(app));
    }

    /** The part of the named copy's constant that comes before the given end. */
    private static String prefixOf(Class<?> copy, String end) throws IllegalAccessException {
        for (Field field : copy.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == String.class && String.valueOf(field.get(null)).endsWith(end))
                return ((String) field.get(null)).replace(end, "");
        }
        throw new AssertionError(copy + " has no constant ending in " + end);
    }

    @Test
    public void everyCopyHandsOnTheExpandedPlaylistFailsAnUnreadableFileAndReportsACancelledExpandOnce() throws Exception {
        // A file whose text is not a playlist, for the load below to fail on.
        Files.write(app.getFileStreamPath("broken.playlist").toPath(), "not a playlist".getBytes());
        // Each name gives the class Audioplayer_<name>_PlaylistManager.
        for (String name : new String[] {"Main", "1578440833_618c7bb3f7", "1578440970_c7c81121c3",
                "1578441082_5e44bc1826", "1578441119_61ef3e6ead", "1578441169_67497c6b02",
                "1578441219_7547caa1a1", "1578441265_72df353003", "1578441400_cf7cd49d69"}) {
            Class<?> copy = Class.forName("com.aldetro.adam_rafat.Audioplayer_" + name + "_PlaylistManager");
            String prefix = prefixOf(copy, "action.LOAD");
            String extra = prefixOf(copy, "FILENAME");
            // A fresh Host per copy resets the statics and collects only NOT_LOADED and ERROR.
            // Expand broadcasts are therefore not recorded, and the final list holds just two
            // entries.
            host = new Host().listen(prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
            // Sets every static Playlist field of the copy to a fresh playlist, since expanding
            // needs one.
            for (Field field : copy.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == Playlist.class)
                    field.set(null, new Playlist.PlaylistExpander("mine", "My tracks").build());
            }
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, copy)
                    .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
            app.startService(expand);
            host.runStartedServices();
            // The copy's expand leaves its result in AudioService.expandedPlaylist.
            assertShippedTracks(AudioService.expandedPlaylist);

            app.startService(new Intent(prefix + "action.LOAD", null, app, copy).putExtra(extra + "FILENAME", "broken.playlist"));
            host.runStartedServices();
            // The unreadable file ends in PLAYLIST_NOT_LOADED with status ERROR_LOADING, the first
            // of the two recorded actions.
            assertEquals(name, "ERROR_LOADING", last().getStringExtra(extra + "STATUS"));

            // Cancel and expand are queued in this order, so the expand finds the cancel already
            // handled and sends a single ERROR with CANCELLED_EXPANDING.
            app.startService(new Intent(prefix + "action.CANCEL", null, app, copy));
            app.startService(expand);
            host.runStartedServices();
            assertEquals(name, List.of(prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR"), host.actions());
            assertEquals(name, "CANCELLED_EXPANDING", last().getStringExtra(extra + "STATUS"));
        }
    }
}
