/*
 * Runs the catalog lookups of ScreenTest on each of seven screen classes that extend
 * Audioplayer_1578441400_cf7cd49d69. Each screen gets a fresh Host and launch, is tapped at a
 * track position, and the dialog it ends on is checked. The stub catalog is a separate process
 * that the tests start and stop, and it is stopped after the class.
 */
package com.aldetro.adam_rafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** The seven screens that extend the fullest one, each through its own nested callbacks. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /** Each screen, with the field of a catalog match that only its dialog 2 shows. */
    private static final Map<Class<? extends Audioplayer_1578441400_cf7cd49d69>, String> SCREENS = new LinkedHashMap<>();

    static {
        // A LinkedHashMap keeps this order, so screens are tested and reported in the order
        // written.
        SCREENS.put(Audioplayer_1578440970_c7c81121c3.class, "Jazz");
        SCREENS.put(Audioplayer_1578441082_5e44bc1826.class, "Jazz");
        SCREENS.put(Audioplayer_1578441119_61ef3e6ead.class, "Jazz");
        SCREENS.put(Audioplayer_1578441169_67497c6b02.class, "A river song");
        SCREENS.put(Audioplayer_1578441219_7547caa1a1.class, "local_tracks/1");
        SCREENS.put(Audioplayer_1578441265_72df353003.class, "2015");
        SCREENS.put(Audioplayer_1578441442_a93d07a65d.class, "Second take");
    }

    @AfterClass
    public static void stopStub() throws InterruptedException {
        // The catalog runs as its own process, so it is stopped once after all tests rather than
        // left running.
        StubCatalog.stop();
    }

    @Test
    public void eachScreenShowsItsOwnFieldsOfACatalogMatch() throws Exception {
        // start returns at once when the process is alive, so only a test that follows a stop
        // really launches it.
        StubCatalog.start();
        for (Map.Entry<Class<? extends Audioplayer_1578441400_cf7cd49d69>, String> screen : SCREENS.entrySet()) {
            // Position 1 is the track the catalog knows; message fails unless the tap ended on an
            // AlertDialog.
            String text = ScreenTest.message(ScreenTest.tap(new Host().launch(screen.getKey()), 1));
            assertTrue(screen.getKey() + ": " + text, text.contains("The Tidewater Trio"));
            assertTrue(screen.getKey() + ": " + text, text.contains(screen.getValue()));
        }
    }

    @Test
    public void eachScreenShowsTheTrackItselfWhenTheCatalogLacksIt() throws Exception {
        StubCatalog.start();
        for (Class<? extends Audioplayer_1578441400_cf7cd49d69> screen : SCREENS.keySet()) {
            // Position 3 is the track the catalog lacks.
            String text = ScreenTest.message(ScreenTest.tap(new Host().launch(screen), 3));
            // Screens whose fallback leaves the title empty show the track's address or description.
            assertTrue(screen + ": " + text, text.contains("Unlisted") || text.contains("unlisted.wav"));
            // The band name only comes from a catalog match, so its absence shows the fallback was
            // used.
            assertFalse(screen + ": " + text, text.contains("The Tidewater Trio"));
        }
    }

    @Test
    public void eachScreenToastsWhenTheCatalogIsDown() throws Exception {
        // With the process gone every lookup fails; tests that run later start it again.
        StubCatalog.stop();
        for (Class<? extends Audioplayer_1578441400_cf7cd49d69> screen : SCREENS.keySet()) {
            Audioplayer_1578441400_cf7cd49d69 activity = new Host().launch(screen);
            Dialog dialog = ScreenTest.tap(activity, 1);
            // tap returned on a toast, so the latest dialog is still the lookup's progress dialog
            // and no result dialog was shown.
            assertTrue(dialog instanceof ProgressDialog);
            // Dialog 3 no longer being held by the screen shows it was removed after the failure.
            assertFalse(ScreenTest.managesDialog(activity, 3));
            assertEquals(screen.toString(), activity.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
