package syvinor.cinematic_subtitles.client;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.fml.loading.FMLPaths;

import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.parser.JsonTableParser;
import syvinor.cinematic_subtitles.parser.LrcParser;
import syvinor.cinematic_subtitles.parser.SfstParser;
import syvinor.cinematic_subtitles.parser.SrtParser;
import syvinor.cinematic_subtitles.render.ClientText;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;

/**
 * Loads subtitles
 * by extension.
 * <p>
 * Content sources: a {@code ("namespace:path", "assets/...")} resource path or a file path.
 */
public final class SubtitleSourceLoader {
    private SubtitleSourceLoader() {
    }

    /**
     * Loads a subtitle table from {@code reference} by file extension.
     *
     * @param reference a registered id, a {@code namespace:path}, an {@code assets/...} path or a file path
     * @param typeOverride explicit subtitle type, or blank/{@code null} for the default
     * @return the parsed subtitle table
     */
    public static SubtitleTable load(String reference, String typeOverride) throws Exception {
        // The extension is taken after the last dot anywhere in the reference. "subs.v2/intro"
        // yields "v2/intro" and ends in the unsupported-format error, not in the library.
        String extension = extension(reference);
        String language = ClientText.currentLanguage();
        // Only references without any dot count as library ids. Preferences are refreshed on every
        // such load, so a changed resource pack is picked up before resolving.
        if (extension.isEmpty()) {
            // Bare id: refresh resource-pack preferences before resolving it in the library.
            SubtitleLibraryLoader.refreshResourcePackOverrides();
            SubtitleTable resolved = SubtitleLibraryLoader.load(reference, typeOverride, language);
            if (resolved != null) {
                return resolved;
            }
            throw new IllegalArgumentException("Subtitle id not registered: " + reference
                    + " (put .srt/.sfst/.lrc/.json files under "
                    + "config/cinematic_subtitles/subtitles/, see /subtitles formats)");
        }
        String content = read(reference);
        String id = fileName(reference);
        // A null/blank type falls back to "normal" for the text parsers.
        String type = typeOverride != null && !typeOverride.isBlank() ? typeOverride : null;
        switch (extension) {
            case "lrc":
                return LrcParser.parse(id, type == null ? "normal" : type, language, content);
            case "srt":
                return SrtParser.parse(id, type == null ? "normal" : type, language, content);
            case "sfst":
                return SfstParser.parse(id, type == null ? "normal" : type, language, content);
            case "json":
                return JsonTableParser.parse(content, id);
            default:
                // Matched against the lower-cased extension, so "Intro.SRT" parses as SRT.
                throw new IllegalArgumentException("Unsupported subtitle format: " + extension);
        }
    }

    /**
     * Reads the raw subtitle text for {@code reference}: a resource path first,
     * then a file path relative to the subtitles directory or the game directory.
     */
    public static String read(String reference) throws Exception {
        String cleaned = reference.replace('\\', '/');
        // The resource lookup is tried before any file path. It covers "assets/..." and a
        // lower-case namespace before a colon.
        if (cleaned.startsWith("assets/") || cleaned.matches("^[a-z0-9_.-]+:.*")) {
            String resource = cleaned.startsWith("assets/") ? cleaned.substring("assets/".length()) : cleaned;
            // The string is split on the first colon only. Without a colon the namespace defaults
            // to cinematic_subtitles: "assets/subs/intro.srt" becomes
            // cinematic_subtitles:subs/intro.srt.
            String[] parts = resource.split(":", 2);
            ResourceLocation location = parts.length == 2
                    ? new ResourceLocation(parts[0], parts[1])
                    : new ResourceLocation("cinematic_subtitles", parts[0]);
            Optional<Resource> found = Minecraft.m_91087_().m_91098_().m_213713_(location);
            // A resource that is not found falls through to the file lookup below instead of
            // failing.
            if (found.isPresent()) {
                try (InputStream is = found.get().m_215507_()) {
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // The file lookup uses the original reference, not the slash-normalised one.
        Path path = Path.of(reference);
        if (!path.isAbsolute()) {
            // Try the subtitles directory first, then fall back to the game directory.
            Path inSubtitles = StyleConfigLoader.subtitlesDir().resolve(reference);
            if (Files.exists(inSubtitles)) {
                path = inSubtitles;
            } else {
                path = FMLPaths.GAMEDIR.get().resolve(reference);
            }
        }
        // Raises the same exception type as an unregistered id, so callers handle both alike.
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Subtitle file not found: " + reference);
        }
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /** Lower-cased file extension without the dot, or an empty string when absent. */
    public static String extension(String reference) {
        int dot = reference.lastIndexOf('.');
        // "a/b.Srt" gives "srt"; a trailing dot as in "x." gives "".
        return dot >= 0 ? reference.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** File name without extension, used as the default subtitle-table id. */
    public static String fileName(String reference) {
        String cleaned = reference.replace('\\', '/');
        int slash = cleaned.lastIndexOf('/');
        String name = slash >= 0 ? cleaned.substring(slash + 1) : cleaned;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole: ".srt" stays ".srt", while
        // "dir/intro.v2.srt" gives "intro.v2".
        return dot > 0 ? name.substring(0, dot) : name;
    }

}
