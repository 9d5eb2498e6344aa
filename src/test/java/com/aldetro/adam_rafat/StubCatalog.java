/*
 * Runs stubs/TrackCatalog.java as a separate java process from the current JDK, on the port taken
 * from track_catalog_url, and waits until that port accepts connections. One process is shared by
 * every test in the JVM, and start does nothing while it is alive.
 */
package com.aldetro.adam_rafat;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Runs the track catalog stand-in from stubs/, as the README starts it, on the port of the
 * track_catalog_url setting.
 */
final class StubCatalog {
    private static Process process;

    static int port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.track_catalog_url)).getPort();
    }

    static void start() throws IOException, InterruptedException {
        // A process still alive is reused, so repeated calls are cheap.
        if (process != null && process.isAlive())
            return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/TrackCatalog.java", "stubs/catalog.txt",
                String.valueOf(port()), "stubs/audio").inheritIO().start();
        // Up to 300 tries 100 ms apart, about 30 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port())) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("The stub catalog did not start");
    }

    static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waits for the exit so the port is released before a later start.
            process.waitFor();
            process = null;
        }
    }
}
