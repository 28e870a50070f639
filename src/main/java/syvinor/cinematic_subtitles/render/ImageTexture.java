package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.fml.loading.FMLPaths;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;

/**
 * Loads and caches an inline image's decoded frames as Minecraft dynamic textures.
 * <p>
 * <b>Client-only.</b> A {@code path} is resolved as a config-dir file (e.g.
 * {@code config/cinematic_subtitles/images/foo.png}), a game-dir-relative path, or an assets
 * resource ({@code cinematic_subtitles:images/foo.png}), unless the explicit source pins one of
 * those. Each decoded frame is uploaded once as a {@link DynamicTexture} under
 * {@code cinematic_subtitles:dynamic/<hex>/<n>} and cached; a static image is just a single-frame
 * instance, so both share one render path.
 */
public final class ImageTexture {

    /**
     * Touched only from synchronized static methods, which keep this plain HashMap consistent.
     * Invalid instances are cached too, so a missing image is not retried until clearCache.
     */
    private static final Map<String, ImageTexture> CACHE = new HashMap<>();

    /** Per-frame texture locations and textures, plus each frame's delay in ms. */
    private final List<ResourceLocation> locations;
    private final List<DynamicTexture> textures;
    private final int[] delaysMs;
    private final int width;
    private final int height;
    private final boolean valid;
    private final boolean animated;

    private ImageTexture(List<ResourceLocation> locations, List<DynamicTexture> textures,
                         int[] delaysMs, int width, int height, boolean valid) {
        this.locations = locations;
        this.textures = textures;
        this.delaysMs = delaysMs;
        this.width = width;
        this.height = height;
        this.valid = valid;
        // Only a multi-frame decode counts as animated. The single-frame path in frameAt relies on
        // this.
        this.animated = locations.size() > 1;
    }

    /**
     * Resolve and (if needed) load the texture for {@code path} under the given source policy.
     * Never returns null: an unresolvable path yields an {@linkplain #isValid() invalid} instance so
     * the caller can skip drawing the quad.
     */
    public static synchronized ImageTexture resolve(String path) {
        return resolve(path, InlineImage.Source.AUTO);
    }

    public static synchronized ImageTexture resolve(String path, InlineImage.Source source) {
        if (path == null || path.isBlank()) {
            return invalid();
        }
        InlineImage.Source src = source == null ? InlineImage.Source.AUTO : source;
        // The source is part of the key, so one path under two policies is loaded and cached
        // separately.
        String key = src.name() + "|" + path;
        ImageTexture cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        ImageTexture created = load(path, src);
        CACHE.put(key, created);
        return created;
    }

    /** The decoded pixel size of {@code path} (resolving + caching as a side effect), or 0,0 if unloadable. */
    public static int[] sizeOf(String path) {
        return sizeOf(path, InlineImage.Source.AUTO);
    }

    /**
     * This resolves and uploads the image if it is not cached yet, so sizing is never a cheap
     * probe.
     */
    public static int[] sizeOf(String path, InlineImage.Source source) {
        ImageTexture t = resolve(path, source);
        return t.isValid() ? new int[]{t.width(), t.height()} : new int[]{0, 0};
    }

    public boolean isValid() {
        // Both conditions are needed: the invalid placeholder has valid false and an empty
        // location list.
        return valid && !locations.isEmpty();
    }

    public boolean isAnimated() {
        return animated;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * The frame to draw at {@code elapsedSeconds} for an animated image, or the only frame of a
     * static one; null when invalid.
     *
     * @param elapsedSeconds seconds since the quad started/reset (drives the loop)
     * @param fpsOverride    playback fps override passed on to {@link GifFrames#frameIndexAt}
     */
    public ResourceLocation frameAt(double elapsedSeconds, double fpsOverride) {
        if (!isValid()) {
            return null;
        }
        if (!animated) {
            return locations.get(0);
        }
        int index = GifFrames.frameIndexAt(delaysMs, elapsedSeconds, fpsOverride);
        // The index is clamped so any value from frameIndexAt stays inside the frame list.
        index = Math.max(0, Math.min(locations.size() - 1, index));
        return locations.get(index);
    }

    /** Release and drop every cached texture. */
    public static synchronized void clearCache() {
        // Throwable is caught so that any failure during release still reaches CACHE.clear below.
        try {
            Minecraft mc = Minecraft.m_91087_();
            for (ImageTexture t : CACHE.values()) {
                for (int i = 0; i < t.locations.size(); i++) {
                    // Each location and each texture is released in its own try, so one failure
                    // does not stop the rest from being handed back.
                    try {
                        mc.m_91097_().m_118513_(t.locations.get(i));
                    } catch (Exception ignored) {
                    }
                }
                for (DynamicTexture texture : t.textures) {
                    try {
                        texture.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable e) {
            // The cache is dropped regardless.
            CinematicSubtitles.LOGGER.debug("[ImageTexture] Cache clear skipped: {}", e.toString());
        }
        CACHE.clear();
    }

    // ───────── internals ─────────

    private static ImageTexture invalid() {
        return new ImageTexture(List.of(), List.of(), new int[0], 0, 0, false);
    }

    private static ImageTexture load(String path, InlineImage.Source source) {
        byte[] data;
        try {
            data = readBytes(path, source);
        } catch (Exception e) {
            CinematicSubtitles.LOGGER.warn("[ImageTexture] Failed to read image '{}': {}", path, e.toString());
            return invalid();
        }
        // Null means no source resolved the path. An empty byte array is treated the same way.
        if (data == null || data.length == 0) {
            CinematicSubtitles.LOGGER.debug("[ImageTexture] Image not found: {}", path);
            return invalid();
        }

        GifFrames.Result decoded;
        try {
            decoded = GifFrames.decode(data);
        } catch (Exception e) {
            CinematicSubtitles.LOGGER.warn("[ImageTexture] Cannot decode image '{}': {}", path, e.toString());
            return invalid();
        }
        // A decode with zero frames would leave frameAt nothing to return, so it becomes the
        // invalid placeholder.
        if (decoded.frames.isEmpty()) {
            return invalid();
        }

        // The location segment is the cache's size, which no other cached image holds until
        // clearCache releases them all; frame i is registered as dynamic/<hex>/i.
        String key = Integer.toHexString(CACHE.size());
        List<ResourceLocation> locations = new ArrayList<>(decoded.frames.size());
        List<DynamicTexture> textures = new ArrayList<>(decoded.frames.size());
        try {
            for (int i = 0; i < decoded.frames.size(); i++) {
                NativeImage nativeImage = toNativeImage(decoded.frames.get(i));
                DynamicTexture texture = new DynamicTexture(nativeImage);
                ResourceLocation location = new ResourceLocation("cinematic_subtitles",
                        "dynamic/" + key + "/" + i);
                Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
                locations.add(location);
                textures.add(texture);
            }
        } catch (Exception e) {
            CinematicSubtitles.LOGGER.warn("[ImageTexture] Failed to upload frames of '{}': {}", path, e.toString());
            // Frames registered before the failure are released, so an upload that fails partway
            // leaves none of them registered.
            for (ResourceLocation loc : locations) {
                try {
                    Minecraft.m_91087_().m_91097_().m_118513_(loc);
                } catch (Exception ignored) {
                }
            }
            for (DynamicTexture texture : textures) {
                try {
                    texture.close();
                } catch (Exception ignored) {
                }
            }
            return invalid();
        }
        CinematicSubtitles.LOGGER.info("[ImageTexture] Loaded '{}' {}x{} ({} frame(s))",
                path, decoded.width, decoded.height, decoded.frames.size());
        return new ImageTexture(locations, textures, decoded.delaysMs, decoded.width, decoded.height, true);
    }

    /** Capture a {@link BufferedImage} into a {@link NativeImage} via an in-memory PNG round-trip. */
    private static NativeImage toNativeImage(BufferedImage img) throws Exception {
        // The frame is re-encoded as PNG because NativeImage is read here from an encoded stream,
        // not from raw pixels.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        try (InputStream is = new ByteArrayInputStream(bos.toByteArray())) {
            return NativeImage.m_85058_(is);
        }
    }

    /**
     * Read the raw bytes of an image path under the given source policy. The default
     * {@link InlineImage.Source#AUTO} prefers a filesystem path when it resolves to an actual file
     * (absolute, config-dir relative, or game-dir relative), then falls back to the assets resource
     * location ({@code cinematic_subtitles:images/foo.png}), so authors can use either a file under
     * the config dir OR a packaged resource. {@code FILE} restricts to the filesystem;
     * {@code RESOURCE} skips the filesystem and reads only from the assets.
     * <p>
     * Returns {@code null} when nothing resolves.
     */
    private static byte[] readBytes(String path, InlineImage.Source source) throws Exception {
        // Backslashes become '/' so Windows-style paths work both as file paths and as resource
        // paths.
        String cleaned = path.replace('\\', '/');
        // 1) filesystem (unless the author pinned resource-only).
        if (source != InlineImage.Source.RESOURCE) {
            byte[] fromFile;
            try {
                fromFile = readFileBytes(cleaned);
            } catch (InvalidPathException e) {
                // A name the file system cannot hold, such as "ns:path" on Windows, is no file.
                fromFile = null;
            }
            if (fromFile != null) {
                return fromFile;
            }
            // A FILE policy never falls back to assets.
            if (source == InlineImage.Source.FILE) {
                return null;               // pinned to file but not found.
            }
        }
        // 2) assets resource location.
        return readResourceBytes(cleaned);
    }

    /** Read bytes from the filesystem for a relative/absolute path, or null when nothing is there. */
    private static byte[] readFileBytes(String cleaned) throws Exception {
        Path file = Path.of(cleaned);
        if (!file.isAbsolute()) {
            // A relative path is tried against the config root, then the config images folder,
            // then the game dir.
            Path inConfig = StyleConfigLoader.configRoot().resolve(cleaned);
            Path inImages = StyleConfigLoader.configRoot().resolve("images").resolve(cleaned);
            if (Files.isRegularFile(inConfig)) {
                file = inConfig;
            } else if (Files.isRegularFile(inImages)) {
                file = inImages;
            } else {
                // The game-dir candidate is not checked here; the regular-file test below returns
                // null if it is absent.
                file = FMLPaths.GAMEDIR.get().resolve(cleaned);
            }
        }
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** Read bytes from the resource location for a path-ish string, or null. */
    private static byte[] readResourceBytes(String cleaned) throws Exception {
        ResourceLocation loc = toResourceLocation(cleaned);
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(loc);
        if (resource.isPresent()) {
            try (InputStream is = resource.get().m_215507_()) {
                return is.readAllBytes();
            }
        }
        return null;
    }

    /** Convert a path-ish string into a {@link ResourceLocation}. */
    private static ResourceLocation toResourceLocation(String path) {
        String cleaned = path.replace('\\', '/');
        // A leading "assets/" is dropped so a path copied from a resource tree can still be used.
        if (cleaned.startsWith("assets/")) {
            cleaned = cleaned.substring("assets/".length());
        }
        if (cleaned.contains(":")) {
            String[] parts = cleaned.split(":", 2);
            // The namespace is lowercased but the path after the colon is kept as written.
            return new ResourceLocation(parts[0].toLowerCase(Locale.ROOT), parts[1]);
        }
        // "images/foo.png" becomes cinematic_subtitles:textures/images/foo.png; a path already
        // starting with "textures/" is kept as is.
        return cleaned.startsWith("textures/")
                ? new ResourceLocation("cinematic_subtitles", cleaned)
                : new ResourceLocation("cinematic_subtitles", "textures/" + cleaned);
    }
}
