package syvinor.cinematic_subtitles.client;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.config.SubtitleFormat;
import syvinor.cinematic_subtitles.config.SubtitleLibraryScanner;
import syvinor.cinematic_subtitles.parser.JsonTableParser;
import syvinor.cinematic_subtitles.parser.LrcParser;
import syvinor.cinematic_subtitles.parser.SfstParser;
import syvinor.cinematic_subtitles.parser.SrtParser;
import syvinor.cinematic_subtitles.subtitle.SubtitleLibrary;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;

/**
 * Loads subtitle tables out of the subtitle library and applies
 * resource-pack {@code subtitle_formats.json} preferences.
 */
public final class SubtitleLibraryLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/Library");

    private SubtitleLibraryLoader() {
    }

    /**
     * Re-scans the subtitles directory and re-applies the resource-pack
     * {@code subtitle_formats.json} override, if any.
     */
    public static void reload() {
        // The directory scan runs first, so the resource-pack override is always re-applied
        // against the freshly scanned library.
        SubtitleLibraryScanner.scan(StyleConfigLoader.subtitlesDir(), StyleConfigLoader.configRoot());
        refreshResourcePackOverrides();
    }

    /**
     * Re-applies the {@code cinematic_subtitles:subtitle_formats.json} override shipped by an active
     * resource pack. Previous resource-pack preferences are cleared first.
     */
    public static void refreshResourcePackOverrides() {
        // Cleared before the lookup, so a pack that was removed stops contributing preferences
        // even when the lookup below finds nothing or throws.
        SubtitleLibrary.clearSource(SubtitleLibrary.PreferenceSource.RESOURCE_PACK);
        try {
            ResourceLocation location = new ResourceLocation("cinematic_subtitles", "subtitle_formats.json");
            Optional<Resource> found = Minecraft.m_91087_().m_91098_().m_213713_(location);
            // No active pack ships the file: nothing to apply, and resource-pack preferences stay
            // cleared.
            if (found.isEmpty()) {
                return;
            }
            String json;
            try (InputStream is = found.get().m_215507_()) {
                json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            int applied = SubtitleLibraryScanner.applyPreferenceFile(json, SubtitleLibrary.PreferenceSource.RESOURCE_PACK);
            LOGGER.info("Applied {} resource-pack subtitle format override(s)", applied);
        } catch (Exception e) {
            LOGGER.warn("Failed to read the resource-pack subtitle format overrides", e);
        }
    }

    /**
     * Loads the subtitle table referenced by {@code reference} from the subtitle library.
     *
     * @param reference a library reference
     * @param typeOverride declared subtitle type, or blank/{@code null} to use the group type
     *                     (falling back to {@code "normal"})
     * @param language language passed to the parser
     * @return the parsed table, or {@code null} when {@code reference} cannot be resolved
     */
    public static SubtitleTable load(String reference, String typeOverride, String language) {
        SubtitleLibrary.Resolution resolved = SubtitleLibrary.resolve(reference);
        if (resolved == null) {
            return null;
        }
        // Type precedence is a non-blank override, then the scanner's group type, then "normal". A
        // blank override such as "  " with an empty group type gives "normal".
        String type = typeOverride != null && !typeOverride.isBlank() ? typeOverride : null;
        if (type == null) {
            String groupType = SubtitleLibraryScanner.typeFor(resolved.id);
            if (!groupType.isEmpty()) {
                type = groupType;
            }
        }
        if (type == null) {
            type = "normal";
        }
        // Inline entries carry a pre-built table, so the computed type and language do not apply.
        // An embedded value that is not a SubtitleTable yields null instead of a
        // ClassCastException.
        if (resolved.format == SubtitleFormat.INLINE) {
            return resolved.embeddedTable instanceof SubtitleTable
                    ? (SubtitleTable) resolved.embeddedTable : null;
        }
        // A file-backed entry with no text is reported the same way as an unresolved reference.
        if (resolved.content == null) {
            return null;
        }
        return parse(resolved.id, resolved.format, resolved.content, type, language);
    }

    /** Parses raw {@code content} in the given format into a subtitle table. */
    public static SubtitleTable parse(String id, SubtitleFormat format, String content,
                                      String type, String language) {
        switch (format) {
            case SRT:
                return SrtParser.parse(id, type, language, content);
            case SFST:
                return SfstParser.parse(id, type, language, content);
            case LRC:
                return LrcParser.parse(id, type, language, content);
            // JSON tables take only content and id; type and language are ignored.
            case JSON:
                return JsonTableParser.parse(content, id);
            // Every other constant throws here, including INLINE, which load handles before
            // calling parse.
            default:
                throw new IllegalArgumentException("No parser for subtitle format: " + format);
        }
    }
}
