package com.aldetro.adam_rafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackLookupTest {
    private final List<LookupResult> results = new ArrayList<>();
    private final List<Integer> errorCodes = new ArrayList<>();
    private final TrackLookup lookup = new TrackLookup(RuntimeEnvironment.getApplication());

    @AfterClass
    public static void stopStub() throws InterruptedException {
        StubCatalog.stop();
    }

    private LookupResult lookUp(String url) {
        lookup.lookup(new AudioItem("1", "A track", "", url), new TrackLookup.LookupCallback() {
            @Override
            public void onLookupResult(LookupResult result) {
                results.add(result);
            }

            @Override
            public void onLookupError(String message, int code) {
                errorCodes.add(code);
            }
        });
        Host.waitUntil(() -> !results.isEmpty());
        return results.remove(0);
    }

    private TrackDetails details(LookupResult result) {
        final List<TrackDetails> found = new ArrayList<>();
        final boolean[] done = new boolean[1];
        lookup.fetchDetails(result, details -> {
            found.add(details);
            done[0] = true;
        });
        Host.waitUntil(() -> done[0]);
        return found.get(0);
    }

    @Test
    public void aTrackInTheCatalogMatchesWithItsDetails() throws Exception {
        StubCatalog.start();
        LookupResult result = lookUp("http://localhost:8089/audio/river.wav");
        assertEquals(LookupResult.Kind.MATCH, result.kind);
        TrackDetails details = details(result);
        assertEquals("The Tidewater Trio", details.artist);
        assertEquals("Currents", details.album);
        assertEquals("Jazz", details.genre);
        assertEquals("2015", details.year);
        assertEquals("Second take", details.comment);
        assertEquals("Blue Dock", details.label);
        assertEquals(List.of(), errorCodes);
    }

    @Test
    public void aTrackNotInTheCatalogIsNoMatchAndHasNoDetails() throws Exception {
        StubCatalog.start();
        assertEquals(LookupResult.Kind.NO_MATCH, lookUp("http://localhost:8089/audio/unlisted.wav").kind);
        assertNull(details(new LookupResult(LookupResult.Kind.MATCH, "99")));
        assertEquals(List.of(), errorCodes);
    }

    @Test
    public void anUnreachableOrWrongCatalogFails() throws Exception {
        StubCatalog.stop();
        assertEquals(LookupResult.Kind.FAILED, lookUp("http://localhost:8089/audio/river.wav").kind);
        assertEquals(List.of(-1), errorCodes);

        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", StubCatalog.port()), 0);
        other.createContext("/", exchange -> {
            byte[] body = "<html>not a catalog</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        try {
            assertEquals(LookupResult.Kind.FAILED, lookUp("http://localhost:8089/audio/river.wav").kind);
            assertEquals(List.of(-1, -3), errorCodes);
        } finally {
            other.stop(0);
        }
    }
}
