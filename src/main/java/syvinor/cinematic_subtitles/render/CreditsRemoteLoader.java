/*
 * Refreshes a credits roll's groups in the background. ensureLoaded can be called repeatedly:
 * under a lock it marks the config as loading in NEXT_LOAD and submits load to a single daemon
 * worker. load tries fetch over HTTP first and then readFallback from disk. Both decode through
 * parseGroups, and the config's groups are replaced only when one of them succeeds. When the
 * worker ends, whether it succeeded or failed, it sets the config's next allowed load time from
 * its cache TTL.
 */
package syvinor.cinematic_subtitles.render;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.CreditsGroup;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;

/**
 * Loads the groups of a credits roll from its {@code remote} block: the credits JSON at {@code url}
 * (the schema of a credits block), else the {@code fallback_file}. Loads run on one background
 * thread and swap the groups in through {@link CreditsConfig#setGroups}, so the frame never waits.
 */
public final class CreditsRemoteLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/Credits");

    /**
     * Used both as the connect timeout and as the timeout for the whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * One thread runs loads one at a time, in the order they were submitted. It is a daemon
     * thread, so it does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CinematicSubtitles-CreditsRemote");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per config, the time in ms from which a new load may start; {@link Long#MAX_VALUE} while one
     * runs. Weak keys, so finished credits are forgotten.
     */
    private static final Map<CreditsConfig, Long> NEXT_LOAD = new WeakHashMap<>();

    private CreditsRemoteLoader() {
    }

    /**
     * Starts a background load of the remote credits unless one is running or the last one ended
     * less than {@code cache_ttl} seconds ago. Returns at once; does nothing when remote credits
     * are not enabled.
     */
    public static void ensureLoaded(CreditsConfig credits) {
        if (credits == null || !credits.isRemoteEnabled()) {
            return;
        }
        // The check and the claim happen under one lock, so two callers cannot both start a load
        // for the same config.
        synchronized (NEXT_LOAD) {
            Long next = NEXT_LOAD.get(credits);
            if (next != null && System.currentTimeMillis() < next) {
                return;
            }
            // MAX_VALUE turns away every later call until the finally block replaces it.
            NEXT_LOAD.put(credits, Long.MAX_VALUE);
        }
        WORKER.execute(() -> {
            try {
                load(credits);
            } catch (Exception ex) {
                LOGGER.error("Failed to load remote credits", ex);
            } finally {
                synchronized (NEXT_LOAD) {
                    // For example, a TTL of 30 allows the next load 30000 ms after this one ends,
                    // and a TTL of 0 or less allows one on the very next call.
                    NEXT_LOAD.put(credits, System.currentTimeMillis()
                            + Math.max(0, credits.getRemoteCacheTtl()) * 1000L);
                }
            }
        });
    }

    private static void load(CreditsConfig credits) {
        String url = credits.getRemoteUrl();
        List<CreditsGroup> groups = null;
        // A blank URL goes straight to the fallback file.
        if (!url.isBlank()) {
            try {
                groups = fetch(url);
            } catch (Exception ex) {
                LOGGER.warn("Failed to load remote credits from {}: {}", url, ex.toString());
            }
        }
        // The fallback is read on any fetch failure, including a status outside 2xx and JSON that
        // is not an object.
        if (groups == null) {
            groups = readFallback(credits.getRemoteFallbackFile());
        }
        // When both sources fail, the current groups stay in place.
        if (groups != null) {
            credits.setGroups(groups);
        }
    }

    private static List<CreditsGroup> fetch(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
        HttpResponse<String> response = HTTP.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status outside 200-299 becomes an exception, which sends load to the fallback;
        // redirects have already been followed by the client.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + response.statusCode());
        }
        return parseGroups(response.body());
    }

    /**
     * Reads the fallback file: an absolute path as given, a relative one in the config root, else
     * in the game directory. Null when there is none or it fails.
     */
    private static List<CreditsGroup> readFallback(String file) {
        if (file.isBlank()) {
            return null;
        }
        try {
            Path path = Path.of(file);
            if (!path.isAbsolute()) {
                Path inConfig = StyleConfigLoader.configRoot().resolve(file);
                // A relative path that exists under the config root wins. Otherwise the game
                // directory is used even if the file is missing there too, and the regular-file
                // check below reports that case.
                path = Files.exists(inConfig) ? inConfig : FMLPaths.GAMEDIR.get().resolve(file);
            }
            if (!Files.isRegularFile(path)) {
                LOGGER.warn("Credits fallback file not found: {}", file);
                return null;
            }
            return parseGroups(Files.readString(path, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.warn("Failed to read credits fallback file {}", file, ex);
            return null;
        }
    }

    private static List<CreditsGroup> parseGroups(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IllegalStateException("credits JSON is not an object");
        }
        // The document goes through the full credits parser, and only its groups are kept.
        return StyleConfigLoader.parseCredits(root.getAsJsonObject()).getGroups();
    }
}
