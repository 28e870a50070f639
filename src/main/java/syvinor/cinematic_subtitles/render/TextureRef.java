package syvinor.cinematic_subtitles.render;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import syvinor.cinematic_subtitles.CinematicSubtitles;

/**
 * Texture reference for an image path.
 *
 * The path is converted to a Minecraft ResourceLocation,
 * and the image size is read from the PNG header.
 */
public final class TextureRef {

    /**
     * Failed lookups are cached as well, so a missing image is not re-read until clearCache.
     */
    private static final Map<String, TextureRef> CACHE = new HashMap<>();

    private final ResourceLocation location;
    private final int width;
    private final int height;
    private final boolean valid;

    private TextureRef(ResourceLocation location, int width, int height, boolean valid) {
        this.location = location;
        this.width = width;
        this.height = height;
        this.valid = valid;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Resolves a texture from its path. The same path is cached.
     * If the path is invalid or the image does not exist, it returns an invalid TextureRef.
     */
    public static TextureRef resolve(String path) {
        // Blank paths get a fresh invalid ref that is not cached.
        if (path == null || path.isBlank()) return invalid();
        TextureRef cached = CACHE.get(path);
        if (cached != null) return cached;
        TextureRef loaded = load(path);
        CACHE.put(path, loaded);
        return loaded;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static TextureRef invalid() {
        return new TextureRef(null, 0, 0, false);
    }

    /**
     * Converts the path to a ResourceLocation and reads the PNG IHDR to get the image size.
     */
    private static TextureRef load(String path) {
        ResourceLocation rl = null;
        try {
            // A path that makes no valid location throws here and gets an invalid ref with no
            // location.
            rl = toResourceLocation(path);
            // Look the file up through the client resource manager.
            Optional<Resource> resource = Minecraft.m_91087_()
                    .m_91098_()
                    .m_213713_(rl);
            if (resource.isEmpty()) {
                CinematicSubtitles.LOGGER.debug("[TextureRef] Image not found: {}", path);
                // Invalid refs still carry the resolved location, so getLocation is non-null for
                // any path that makes a valid location.
                return new TextureRef(rl, 0, 0, false);
            }
            try (InputStream is = resource.get().m_215507_();
                 DataInputStream in = new DataInputStream(is)) {
                int[] wh = readPngSize(in);
                if (wh == null) return new TextureRef(rl, 0, 0, false);
                return new TextureRef(rl, wh[0], wh[1], true);
            }
        } catch (Exception e) {
            CinematicSubtitles.LOGGER.debug("[TextureRef] Failed to read image size: {}", path, e);
            return new TextureRef(rl, 0, 0, false);
        }
    }

    /**
     * Reads the width/height directly from the PNG IHDR chunk, or returns null if the header doesn't match.
     */
    private static int[] readPngSize(DataInputStream in) throws Exception {
        // PNG signature (8 bytes)
        byte[] sig = new byte[8];
        in.readFully(sig);
        // Only the first four signature bytes are compared.
        if ((sig[0] & 0xFF) != 0x89 || sig[1] != 'P' || sig[2] != 'N' || sig[3] != 'G') {
            return null; // Not a PNG
        }
        in.skipBytes(4); // Chunk length
        byte[] type = new byte[4];
        in.readFully(type);
        // IHDR must be the first chunk right after the signature. Any other order is treated as
        // not a PNG.
        if (type[0] != 'I' || type[1] != 'H' || type[2] != 'D' || type[3] != 'R') {
            return null;
        }
        // PNG stores width and height as big-endian ints, which matches DataInputStream.readInt. A
        // truncated file throws EOFException, and load turns that into an invalid ref.
        int w = in.readInt();
        int h = in.readInt();
        return new int[]{w, h};
    }

    /** Image path → ResourceLocation. `ns:path`, or a path in the mod namespace under `textures/`. */
    private static ResourceLocation toResourceLocation(String path) {
        String p = path.replace('\\', '/');
        if (p.startsWith("assets/")) p = p.substring("assets/".length());
        if (p.contains(":")) {
            // Splits on the first colon only. For example, "a:b:c" gives namespace "a" and path
            // "b:c".
            String[] split = p.split(":", 2);
            return new ResourceLocation(split[0], split[1]);
        }
        if (p.startsWith("textures/")) {
            return new ResourceLocation("cinematic_subtitles", p);
        }
        // For example, "logo.png" becomes cinematic_subtitles:textures/logo.png, while
        // "textures/logo.png" is used as-is.
        return new ResourceLocation("cinematic_subtitles", "textures/" + p);
    }
}
