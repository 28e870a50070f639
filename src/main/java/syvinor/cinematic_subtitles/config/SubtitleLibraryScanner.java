package syvinor.cinematic_subtitles.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvinor.cinematic_subtitles.subtitle.SubtitleLibrary;

/**
 * Scans a subtitles directory for the coexisting formats
 * ({@link SubtitleFormat}), with nested directories resolved as preference groups
 * via an optional {@code root.json}.
 *
 * <p>Resolution flow:
 * <ol>
 *   <li>every file in the directory is read into {@link SubtitleLibrary} keyed by
 *       its relative path ({@code greeting}, {@code intro/act1});</li>
 *   <li>a {@code root.json} at the directory level, or within a group folder,
 *       sets the group's default/preferred format and the ruleset type;</li>
 *   <li>player preferences in {@code subtitle_preferences.json} under the config root
 *       are applied afterwards.</li>
 * </ol>
 */
public final class SubtitleLibraryScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/Library");

    /** Per-group default directive. */
    public static final String ROOT_FILE = "root.json";
    /** Player preference overrides. */
    public static final String PLAYER_PREFERENCES_FILE = "subtitle_preferences.json";
    /** Resource-pack format preference file name. */
    public static final String RESOURCE_PACK_FILE = "subtitle_formats.json";

    /** normalized id -> ruleset type for the group its file belongs to. */
    private static final Map<String, String> GROUP_TYPES = new LinkedHashMap<>();

    private SubtitleLibraryScanner() {
    }

    /**
     * Scan the subtitles directory and register every file into the
     * {@link SubtitleLibrary}.
     *
     * @param subtitlesDir the subtitles directory (may be absent)
     * @param configRoot   the directory holding {@code subtitle_preferences.json}
     */
    public static int scan(Path subtitlesDir, Path configRoot) {
        // Clearing happens before the directory check, so a missing directory still drops stale
        // file variants and GROUP_ROOT and PLAYER preferences. Other preference sources are left
        // as they are.
        SubtitleLibrary.clearFileVariants();
        SubtitleLibrary.clearSource(SubtitleLibrary.PreferenceSource.GROUP_ROOT);
        SubtitleLibrary.clearSource(SubtitleLibrary.PreferenceSource.PLAYER);
        GROUP_TYPES.clear();
        if (subtitlesDir == null || !Files.isDirectory(subtitlesDir)) return 0;

        List<String> flatIds = new ArrayList<>();
        try (Stream<Path> files = Files.list(subtitlesDir)) {
            // Sorting fixes the registration order regardless of how the file system lists
            // entries.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = file.getFileName().toString();
                // root.json would otherwise parse as a JSON subtitle with id "root".
                if (ROOT_FILE.equalsIgnoreCase(name)) continue;
                SubtitleFormat format = SubtitleFormat.fromFileName(name);
                // Inline aliases such as "x.api" parse as INLINE, which has no file, so they are
                // skipped too.
                if (format == null || !format.isFileFormat()) continue;
                String id = stripExtension(name);
                registerFile(id, format, file);
                flatIds.add(id);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to list subtitle directory {}", subtitlesDir, e);
        }

        // The top-level root.json covers only the flat ids, never files inside group folders.
        GroupRoot defaultRoot = readRoot(subtitlesDir.resolve(ROOT_FILE));
        if (defaultRoot != null) applyGroup(defaultRoot, "", flatIds);

        // Pass 2: nested groups (one level): subtitles/<group>/<sub-id>.srt
        try (Stream<Path> dirs = Files.list(subtitlesDir)) {
            // Only one level of nesting is read; folders inside a group folder are ignored.
            for (Path dir : dirs.filter(Files::isDirectory).sorted().toList()) {
                String group = dir.getFileName().toString();
                List<String> groupIds = new ArrayList<>();
                // A group folder that cannot be listed is logged and skipped; later groups are
                // still scanned.
                try (Stream<Path> groupFiles = Files.list(dir)) {
                    for (Path file : groupFiles.filter(Files::isRegularFile).sorted().toList()) {
                        String name = file.getFileName().toString();
                        if (ROOT_FILE.equalsIgnoreCase(name)) continue;
                        SubtitleFormat format = SubtitleFormat.fromFileName(name);
                        if (format == null || !format.isFileFormat()) continue;
                        String id = group + "/" + stripExtension(name);
                        registerFile(id, format, file);
                        groupIds.add(id);
                    }
                } catch (IOException e) {
                    LOGGER.error("Failed to list subtitle group {}", dir, e);
                }
                GroupRoot root = readRoot(dir.resolve(ROOT_FILE));
                // A group without a readable root.json gets no GROUP_ROOT preference and no type.
                if (root != null) applyGroup(root, group, groupIds);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to list subtitle groups {}", subtitlesDir, e);
        }

        // Player preference overrides live in configRoot.
        if (configRoot != null) {
            Path prefs = configRoot.resolve(PLAYER_PREFERENCES_FILE);
            if (Files.exists(prefs)) {
                try {
                    // Player preferences run last so their "groups" entries can match ids
                    // registered above. applyPreferenceFile clears the PLAYER source again first.
                    applyPreferenceFile(Files.readString(prefs, StandardCharsets.UTF_8),
                            SubtitleLibrary.PreferenceSource.PLAYER);
                } catch (Exception e) {
                    LOGGER.error("Failed to load player subtitle preferences {}", prefs, e);
                }
            }
        }

        int size = SubtitleLibrary.size();
        LOGGER.info("Registered {} subtitle(s) with coexisting formats from {}", size, subtitlesDir);
        return size;
    }

    private static void registerFile(String id, SubtitleFormat format, Path file) {
        try {
            // A read failure is logged and the file gets no content. The id is still added to the
            // caller's list.
            String content = Files.readString(file, StandardCharsets.UTF_8);
            SubtitleLibrary.registerContent(id, format, content);
        } catch (IOException e) {
            LOGGER.warn("Failed to read subtitle file {}", file, e);
        }
    }

    /** Read + parse a root.json directive; null when absent. */
    private static GroupRoot readRoot(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            return parseGroupRoot(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.error("Failed to parse group root {}", file, e);
            return null;
        }
    }

    /** Parse a root.json body ({@code default_format}, {@code preferred}, {@code type}). */
    public static GroupRoot parseGroupRoot(String json) {
        JsonObject o = toObject(json);
        if (o == null) return null;
        GroupRoot root = new GroupRoot();
        root.setDefaultFormat(SubtitleFormat.from(string(o, "default_format")));
        root.setType(string(o, "type"));
        JsonObject preferred = object(o, "preferred");
        if (preferred != null) {
            for (Map.Entry<String, JsonElement> e : preferred.entrySet()) {
                // Unlike parsePreferenceFile, an unknown format value is passed on as null instead
                // of being skipped.
                SubtitleFormat f = SubtitleFormat.from(asString(e.getValue()));
                root.putPreferred(e.getKey(), f);
            }
        }
        return root;
    }

    private static void applyGroup(GroupRoot root, String group, List<String> ids) {
        for (String id : ids) {
            // The group prefix is stripped for per-file keys, e.g. id "intro/act1" in group
            // "intro" gives "act1". Flat ids are used as they are.
            String shortName = group.isEmpty() ? id : id.substring(group.length() + 1);
            // preference: per-file → group default → nothing
            SubtitleFormat format = pick(root, id, shortName);
            if (format != null) {
                SubtitleLibrary.setPreferred(id, SubtitleLibrary.PreferenceSource.GROUP_ROOT, format);
            }
            // The type is stored under the normalized id so typeFor finds it for any spelling that
            // normalizes the same way.
            if (!root.getType().isEmpty()) {
                GROUP_TYPES.put(SubtitleLibrary.normalize(id), root.getType());
            }
        }
    }

    private static SubtitleFormat pick(GroupRoot root, String id, String shortName) {
        for (Map.Entry<String, SubtitleFormat> e : root.getPreferred().entrySet()) {
            // Keys are normalized before comparing, e.g. "\Intro\Act1.srt" becomes "intro/act1",
            // and the ids, which keep their case, are compared ignoring it. The first matching
            // entry in map order wins.
            String k = normalizeKey(e.getKey());
            if (k.equalsIgnoreCase(id) || k.equalsIgnoreCase(shortName)) return e.getValue();
        }
        return root.getDefaultFormat();
    }

    // ---------------------------------------------------------
    //  Preference files
    // ---------------------------------------------------------

    /**
     * Apply a preference JSON document with an explicit source priority.
     * Accepts {@code default_format}, {@code preferred}, {@code groups}.
     */
    public static int applyPreferenceFile(String json, SubtitleLibrary.PreferenceSource source) {
        PreferenceFile parsed = parsePreferenceFile(json);
        // Blank or invalid JSON returns before clearing, so the earlier entries of this source
        // stay.
        if (parsed == null) return 0;
        // Each document replaces everything this source set before.
        SubtitleLibrary.clearSource(source);
        if (parsed.defaultFormat != null) SubtitleLibrary.setDefaultFormat(source, parsed.defaultFormat);
        int count = 0;
        for (Map.Entry<String, SubtitleFormat> e : parsed.preferred.entrySet()) {
            SubtitleLibrary.setPreferred(e.getKey(), source, e.getValue());
            count++;
        }
        for (Map.Entry<String, SubtitleFormat> e : parsed.groups.entrySet()) {
            // a group applies to every subtitle whose id lives under it
            String prefix = SubtitleLibrary.normalize(e.getKey()) + "/";
            // Groups expand over the ids registered at this moment; ids registered later are not
            // covered.
            for (SubtitleLibrary.Entry entry : SubtitleLibrary.snapshot()) {
                String key = SubtitleLibrary.normalize(entry.id);
                if (key.startsWith(prefix)) {
                    // A non-player source never overrides an entry whose explicit source is
                    // PLAYER.
                    if (source == SubtitleLibrary.PreferenceSource.PLAYER
                            || SubtitleLibrary.explicitSource(entry.id) != SubtitleLibrary.PreferenceSource.PLAYER) {
                        SubtitleLibrary.setPreferred(entry.id, source, e.getValue());
                        count++;
                    }
                }
            }
        }
        // Counts preferred entries plus every id matched by a group, e.g. 2 preferred and one
        // group covering 3 ids gives 5.
        return count;
    }

    /** Parse a preference document body. */
    public static PreferenceFile parsePreferenceFile(String json) {
        JsonObject o = toObject(json);
        if (o == null) return null;
        PreferenceFile pf = new PreferenceFile();
        pf.defaultFormat = SubtitleFormat.from(string(o, "default_format"));
        JsonObject preferred = object(o, "preferred");
        if (preferred != null) {
            for (Map.Entry<String, JsonElement> e : preferred.entrySet()) {
                SubtitleFormat f = SubtitleFormat.from(asString(e.getValue()));
                // Unknown format names are dropped here.
                if (f != null) pf.preferred.put(e.getKey(), f);
            }
        }
        JsonObject groups = object(o, "groups");
        if (groups != null) {
            for (Map.Entry<String, JsonElement> e : groups.entrySet()) {
                SubtitleFormat f = SubtitleFormat.from(asString(e.getValue()));
                if (f != null) pf.groups.put(e.getKey(), f);
            }
        }
        return pf;
    }

    /**
     * Persist a player-side preference in {@code subtitle_preferences.json} under the
     * config root and apply it.
     */
    public static synchronized void writePlayerPreference(Path configRoot, String id,
                                                          SubtitleFormat format) throws IOException {
        Path file = configRoot.resolve(PLAYER_PREFERENCES_FILE);
        // If the existing file is blank or not a JSON object, it is replaced by a new document
        // that holds only this entry. Otherwise its other keys are kept.
        JsonObject root = file.toFile().exists()
                ? toObject(Files.readString(file, StandardCharsets.UTF_8)) : null;
        if (root == null) root = new JsonObject();
        JsonObject preferred = object(root, "preferred");
        if (preferred == null) {
            preferred = new JsonObject();
            root.add("preferred", preferred);
        }
        // The id is written as given and overwrites an earlier value for the same id.
        preferred.addProperty(id, format.key());
        // Creating the directories first lets the first write succeed in a fresh config root.
        Files.createDirectories(configRoot);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root),
                StandardCharsets.UTF_8);
        // The library is updated only after the write succeeds; an IOException leaves in-memory
        // preferences unchanged.
        SubtitleLibrary.setPreferred(id, SubtitleLibrary.PreferenceSource.PLAYER, format);
    }

    /** Ruleset type of the group a subtitle belongs to, or "" when none. */
    public static String typeFor(String id) {
        // Before a scan, or for ids outside a typed group, this returns "".
        return GROUP_TYPES.getOrDefault(SubtitleLibrary.normalize(id), "");
    }

    // ---------------------------------------------------------
    //  helpers
    // ---------------------------------------------------------

    private static JsonObject toObject(String json) {
        // Null, blank, non-object JSON (such as an array) and parse errors all yield null. Only
        // parse errors are logged.
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement el = JsonParser.parseString(json);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            LOGGER.warn("Invalid subtitle preference JSON: {}", e.getMessage());
            return null;
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement el = parent.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String string(JsonObject o, String key) {
        return asString(o == null ? null : o.get(key));
    }

    private static String asString(JsonElement el) {
        // Objects, arrays and JSON null give null; numbers and booleans come back as their text.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // "dot > 0" keeps a name like ".srt" whole, so it becomes the id ".srt".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String normalizeKey(String key) {
        if (key == null) return "";
        String s = stripExtension(key.trim()).replace('\\', '/').toLowerCase(Locale.ROOT);
        while (s.startsWith("/")) s = s.substring(1);
        return s;
    }

    /** Parsed preference document. */
    public static final class PreferenceFile {
        public SubtitleFormat defaultFormat = null;
        public final Map<String, SubtitleFormat> preferred = new LinkedHashMap<>();
        public final Map<String, SubtitleFormat> groups = new LinkedHashMap<>();
    }
}
