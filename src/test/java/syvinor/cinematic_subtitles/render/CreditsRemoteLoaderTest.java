/*
 * Serves credits JSON from an in-process HttpServer bound to a free loopback port and points a
 * remote-enabled CreditsConfig at it. CreditsRemoteLoader.ensureLoaded must fill the groups on a
 * background thread, fetch only once, and fall back to a local file when the request fails. The
 * tests poll the groups because the load finishes after ensureLoaded returns.
 */
package syvinor.cinematic_subtitles.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syvinor.cinematic_subtitles.config.CreditsConfig;

class CreditsRemoteLoaderTest {

    private final HttpServer server = create();
    private final AtomicInteger hits = new AtomicInteger();

    /**
     * HttpServer.create throws a checked IOException, which a field initializer under the implicit
     * constructor cannot let through, so it is wrapped. Port 0 lets the system pick a free port,
     * which is read back through getAddress.
     */
    private static HttpServer create() {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @AfterEach
    void stop() {
        // Each test gets its own server, and stopping it with no delay frees the port between
        // tests.
        server.stop(0);
    }

    private CreditsConfig remote(String path) {
        CreditsConfig credits = new CreditsConfig();
        credits.setRemoteEnabled(true);
        credits.setRemoteUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return credits;
    }

    private static void awaitGroups(CreditsConfig credits) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, and the assertion after the loop turns a timeout into a
        // failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (credits.getGroups().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(credits.getGroups().isEmpty(), "no groups loaded");
    }

    @Test
    void remoteGroupsAreLoadedOnceInTheBackground() throws Exception {
        byte[] body = "{\"groups\":[{\"title\":\"Cast\",\"members\":[\"Alice\",\"Bob\"]}]}"
                .getBytes(StandardCharsets.UTF_8);
        // The handler counts every request it serves, which is how the test detects repeated
        // fetches.
        server.createContext("/credits.json", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CreditsConfig credits = remote("/credits.json");

        CreditsRemoteLoader.ensureLoaded(credits);
        CreditsRemoteLoader.ensureLoaded(credits);
        awaitGroups(credits);
        // A call after the groups have arrived must not fetch again either. The 200 ms pause gives
        // any stray second request time to reach the counter.
        CreditsRemoteLoader.ensureLoaded(credits);
        Thread.sleep(200);

        assertEquals("Cast", credits.getGroups().get(0).getTitle());
        assertEquals(List.of("Alice", "Bob"), credits.getGroups().get(0).getMembers());
        assertEquals(1, hits.get());
    }

    @Test
    void aFailedLoadFallsBackToTheFile(@TempDir Path dir) throws Exception {
        // The server has no context for /missing.json, so the request gets a 404 and the loader
        // has to use the fallback file.
        server.start();
        Path fallback = dir.resolve("credits.json");
        Files.writeString(fallback, "{\"groups\":[{\"title\":\"Local\",\"members\":[\"Dana\"]}]}");
        CreditsConfig credits = remote("/missing.json");
        credits.setRemoteFallbackFile(fallback.toString());

        CreditsRemoteLoader.ensureLoaded(credits);
        awaitGroups(credits);

        assertEquals("Local", credits.getGroups().get(0).getTitle());
        assertEquals(List.of("Dana"), credits.getGroups().get(0).getMembers());
    }
}
