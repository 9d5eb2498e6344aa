/*
 * Launches an Audioplayer_1578441400_cf7cd49d69 screen twice, each time through a fresh Host, with
 * the stub catalog running. It prints whether the launch sent PLAYLIST_EXPANDED and lists the
 * titles the screen shows. The -Dscreen value must name a subclass of that screen in this package.
 */
package com.aldetro.adam_rafat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test: runs an audio player screen as its host would (create,
 * start, resume, show, and the services it starts), with the stub catalog from stubs/ up, twice,
 * and prints the tracks the screen shows. -Dscreen=NAME picks another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart {
    private static final String PREFIX = Audioplayer_Main_PlaylistManager.getActionPrefix();

    @Test
    public void start() throws Exception {
        StubCatalog.start();
        // Without the property the base screen class is used.
        String name = System.getProperty("screen", "Audioplayer_1578441400_cf7cd49d69");
        Class<? extends Audioplayer_1578441400_cf7cd49d69> screen = Class.forName(
                "com.aldetro.adam_rafat." + name).asSubclass(Audioplayer_1578441400_cf7cd49d69.class);
        // Host resets only two static fields, so a playlist file saved by the first start is still
        // there for the second.
        for (String start : new String[] {"First start", "Next start"}) {
            Host host = new Host().listen(PREFIX + "broadcast.PLAYLIST_EXPANDED");
            Audioplayer_1578441400_cf7cd49d69 activity = host.launch(screen);
            System.out.println(start + " of " + name + ": playlist "
                    + (host.broadcasts.isEmpty() ? "loaded from its saved file" : "expanded from the shipped arrays and saved"));
            for (String title : ScreenTest.shownTitles(activity))
                System.out.println("  " + title);
        }
        StubCatalog.stop();
    }
}
