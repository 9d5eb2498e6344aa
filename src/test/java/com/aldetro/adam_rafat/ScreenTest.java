/*
 * Tests the screen Audioplayer_1578441400_cf7cd49d69 end to end, with the stub catalog running.
 * Each test gets a fresh Host and a launched screen. It also holds the static helpers that
 * OtherScreensTest and ScreenStart reuse. tap clicks a track and waits until the lookup ends in a
 * new dialog or a toast, message reads that dialog's text, managesDialog looks into the screen's
 * managed dialogs, and shownTitles reads the listed tracks.
 */
package com.aldetro.adam_rafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private Audioplayer_1578441400_cf7cd49d69 screen;

    @Before
    public void setUp() throws Exception {
        StubCatalog.start();
        host = new Host();
        screen = host.launch(Audioplayer_1578441400_cf7cd49d69.class);
    }

    @AfterClass
    public static void stopStub() throws InterruptedException {
        StubCatalog.stop();
    }

    /**
     * Reads only the child views the list currently holds, each taken as a TextView.
     */
    static List<String> shownTitles(Audioplayer_1578441400_cf7cd49d69 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.trackList.getChildCount(); i++)
            titles.add(((TextView) screen.trackList.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Taps the track at the position and waits until dialog 2 or a toast shows. */
    static Dialog tap(Audioplayer_1578441400_cf7cd49d69 screen, int position) {
        // Clears earlier toasts so the count below reacts only to this tap.
        ShadowToast.reset();
        // The click runs at once and must show the lookup's ProgressDialog.
        screen.trackList.findViewHolderForAdapterPosition(position).itemView.performClick();
        Dialog lookingUp = ShadowDialog.getLatestDialog();
        assertTrue(lookingUp instanceof ProgressDialog);
        // Waits for a dialog other than the progress one, meaning the lookup's result, or for any
        // toast, meaning its failure.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != lookingUp || ShadowToast.shownToastCount() > 0);
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the screen still holds the dialog (Robolectric's removeDialog does not dismiss). */
    static boolean managesDialog(android.app.Activity screen, int id) throws ReflectiveOperationException {
        // Activity keeps the dialogs made through showDialog in this SparseArray; it is null
        // before the first one.
        java.lang.reflect.Field field = android.app.Activity.class.getDeclaredField("mManagedDialogs");
        field.setAccessible(true);
        android.util.SparseArray<?> dialogs = (android.util.SparseArray<?>) field.get(screen);
        return dialogs != null && dialogs.get(id) != null;
    }

    static String message(Dialog dialog) {
        // Fails with ClassCastException unless the dialog is an AlertDialog; a ProgressDialog is
        // one.
        return org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void theScreenShowsTheShippedTracksAndSavesThem() {
        // The four shipped tracks, in array order.
        assertEquals(List.of("Morning", "River", "Evening", "Unlisted"), shownTitles(screen));
        assertTrue(screen.getFileStreamPath(screen.playlistFilename()).exists());
    }

    @Test
    public void aTrackInTheCatalogShowsItsDetails() {
        String text = message(tap(screen, 1));
        for (String field : new String[] {"River", "The Tidewater Trio", "Currents", "Blue Dock"})
            assertTrue(text, text.contains(field));
        assertTrue(screen.trackInfoLoaded);
        // The info line joins title and band with " - ".
        assertEquals("River - The Tidewater Trio", screen.trackInfoView.getText().toString());
    }

    @Test
    public void aTrackNotInTheCatalogShowsItsOwnTitleAndAddress() {
        // Without a catalog match the message is the track's title, then a newline, then its
        // address.
        assertEquals("Unlisted\nhttp://localhost:8089/audio/unlisted.wav", message(tap(screen, 3)));
    }

    @Test
    public void withTheCatalogDownTheLookupToastsAndClosesDialog3() throws Exception {
        StubCatalog.stop();
        Dialog dialog = tap(screen, 1);
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(managesDialog(screen, 3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The lookup leaves a non-empty message even when it fails.
        assertTrue(screen.lookupMessage.length() > 0);
    }

    @Test
    public void aLongPressDownloadsTheTrackIntoTheCache() throws Exception {
        String url = screen.tracks.get(0).url;
        // The long press starts the download service, which runStartedServices then delivers and
        // waits for.
        assertTrue(screen.trackList.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        host.runStartedServices();
        assertEquals(CacheItem.Status.DOWNLOADED, screen.cacheService.getCacheItem(url).status);
        // The cached copy must have the same length as the file in stubs/audio.
        assertEquals(Files.size(Paths.get("stubs/audio/morning.wav")),
                new File(screen.cacheService.getCachedPath(url)).length());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void onALargeScreenTheGridFitsItsColumnsToTheWidth() {
        // Under the large landscape qualifiers the grid starts with two columns.
        assertEquals(2, ((ColumnGridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
        screen.trackList.getLayoutParams().width = 1600;
        screen.trackList.requestLayout();
        Host.idleMain();
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(screen, 3);
        // Only a new manager built after the 1600-pixel relayout is checked, and it shows 4
        // columns, not the 3 it was given.
        screen.trackList.setLayoutManager(grid);
        assertEquals(4, grid.getSpanCount());
    }
}
