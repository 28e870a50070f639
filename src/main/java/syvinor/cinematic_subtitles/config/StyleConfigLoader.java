/*
 * Creates the mod's config folders, copies bundled default files out of the jar into them, and
 * turns the JSON style files it finds into style objects registered with SubtitleTypeRegistry.
 * reload() drives the full cycle: it clears the registries, calls bootstrap(), loads global color
 * tags, parses each top-level style file through loadFile() and parseStyle(), then reloads the
 * other config loaders. Parsing is lenient throughout: the helper accessors return a
 * caller-supplied fallback for any missing or mistyped key, so a partial JSON object still yields
 * a complete config built from the model's defaults. Nested nodes reuse the same parsers, and
 * parseStyle() and parseSection() recurse for credits title, body, group and section overrides.
 */
package syvinor.cinematic_subtitles.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvinor.cinematic_subtitles.client.UnboundScreens;
import syvinor.cinematic_subtitles.fontfx.FontFxLoader;

/**
 * Subtitle style configuration loader.
 * - Auto-releases the bundled default styles to config/cinematic_subtitles/styles/ on first load (never overwritten)
 * - Scans and loads all .json style files under the styles directory
 * - Best-effort parsing: missing or malformed nodes fall back to defaults; unreadable files are logged and skipped, without crashing
 * - Replacing the jar with a version carrying newer defaults auto-releases only new style files, without touching user-modified files
 */
public final class StyleConfigLoader {

    /**
     * Shared by every method here, so a failure while reading or releasing a file is logged and
     * skipped instead of being thrown to the caller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/Config");

    /** Root directory name under the game config directory */
    public static final String MOD_CONFIG_DIR = "cinematic_subtitles";

    /** Default styles bundled with the jar */
    private static final String[] DEFAULT_STYLES = {
            "lyric_cn", "lyric_en", "dialogue", "narrator", "system", "credits",
            "idle_shake", "idle_blink", "idle_shimmer", "keyframes_demo",
            "particle_glow_demo", "credits_nested", "glow_gradient_demo"
    };

    /**
     * Demo subtitle tables, released flat into subtitlesDir() from the default_subtitles resource
     * folder; each one is written only when its target is absent.
     */
    private static final String[] DEFAULT_TABLES = {
            "demo_lyric.lrc", "demo_dialogue.srt", "demo_bilingual.json",
            "demo_inline_colors.json", "demo_styles.sfst", "demo_mc_format.sfst", "demo_inline_images.sfst",
            "demo_cg.sfst",
            "demo_keyframes.sfst", "demo_lang.sfst", "demo_lang.json", "demo_lang_keys.json",
            "demo_lrc_range.lrc", "demo_v1.sfst"
    };

    /**
     * Relative paths that include a subfolder, so bootstrap() creates the parent folder before
     * releasing each one into subtitlesDir().
     */
    private static final String[] DEFAULT_GROUP_FILES = {
            "demo_pack/root.json", "demo_pack/intro.srt", "demo_pack/intro.sfst",
            "demo_pack/intro.lrc", "demo_pack/intro.json"
    };

    /** Global color tag file name (located at the config root, auto-released) */
    private static final String GLOBAL_COLOR_TAGS = "color_tags.json";

    /**
     * Released to the config root from the top of the mod's asset folder, next to the global color
     * tag file.
     */
    private static final String PLAYER_PREFERENCES = "subtitle_preferences.json";

    // ---------------------------------------------------------------- paths

    private StyleConfigLoader() {}

    /**
     * Every other folder below hangs off this root except exportsDir(), so moving the root moves
     * all of them together.
     */
    public static Path configRoot() {
        return FMLPaths.CONFIGDIR.get().resolve(MOD_CONFIG_DIR);
    }

    public static Path stylesDir() {
        return configRoot().resolve("styles");
    }

    public static Path animationDir() {
        return configRoot().resolve("animations");
    }

    public static Path decorationsDir() {
        return configRoot().resolve("decorations");
    }

    public static Path fontfxDir() {
        return configRoot().resolve("fontfx");
    }

    public static Path subtitlesDir() {
        return configRoot().resolve("subtitles");
    }

    public static Path fontsDir() {
        return configRoot().resolve("fonts");
    }

    /**
     * Resolved under the game directory, not the config root, so exported files sit outside the
     * mod's config tree.
     */
    public static Path exportsDir() {
        return FMLPaths.GAMEDIR.get().resolve("subtitle_exports");
    }

    // ---------------------------------------------------------------- public API

    /** Release default configs and create directories — does not overwrite existing files */
    public static void bootstrap() {
        try {
            // The folders are created before any file is released because releaseResource() writes
            // with Files.write, which does not create missing parent folders.
            Files.createDirectories(stylesDir());
            Files.createDirectories(animationDir());
            Files.createDirectories(decorationsDir());
            Files.createDirectories(fontfxDir());
            Files.createDirectories(subtitlesDir());
            Files.createDirectories(fontsDir());
            Files.createDirectories(exportsDir());
        } catch (IOException ex) {
            LOGGER.error("Failed to create config directories", ex);
            // Returning here skips every release step, since writing into folders that could not
            // be created would only produce a warning per file.
            return;
        }

        // The existence check is what keeps user edits intact; a default file the user has deleted
        // is written again on the next bootstrap(), and reload() calls bootstrap() each time.
        for (String name : DEFAULT_STYLES) {
            Path target = stylesDir().resolve(name + ".json");
            if (Files.exists(target)) {
                continue;
            }
            String resource = "/assets/cinematic_subtitles/default_styles/" + name + ".json";
            releaseResource(resource, target);
        }

        for (String tableName : DEFAULT_TABLES) {
            Path target = subtitlesDir().resolve(tableName);
            if (!Files.exists(target)) {
                releaseResource("/assets/cinematic_subtitles/default_subtitles/" + tableName, target);
            }
        }

        // Each entry contains a subfolder, for example demo_pack/intro.srt resolves to
        // subtitles/demo_pack/intro.srt, so its parent must exist first.
        for (String relative : DEFAULT_GROUP_FILES) {
            Path target = subtitlesDir().resolve(relative);
            if (!Files.exists(target)) {
                try {
                    Files.createDirectories(target.getParent());
                } catch (IOException ignored) {}
                releaseResource("/assets/cinematic_subtitles/default_subtitles/" + relative, target);
            }
        }

        Path playerPrefs = configRoot().resolve(PLAYER_PREFERENCES);
        if (!Files.exists(playerPrefs)) {
            releaseResource("/assets/cinematic_subtitles/subtitle_preferences.json", playerPrefs);
        }

        Path globalTags = configRoot().resolve(GLOBAL_COLOR_TAGS);
        if (!Files.exists(globalTags)) {
            releaseResource("/assets/cinematic_subtitles/" + GLOBAL_COLOR_TAGS, globalTags);
        }
    }

    private static void releaseResource(String resource, Path target) {
        // Resource paths start with a slash, so Class.getResourceAsStream resolves them from the
        // jar root rather than from this class's package.
        try (InputStream is = StyleConfigLoader.class.getResourceAsStream(resource)) {
            if (is == null) {
                LOGGER.warn("Bundled resource is missing: {}", resource);
                return;
            }
            // The whole resource is read into memory and written in one call; callers check
            // Files.exists beforehand, because Files.write with no options replaces an existing
            // file.
            Files.write(target, is.readAllBytes());
        } catch (IOException ex) {
            LOGGER.warn("Failed to release bundled resource '{}'", resource, ex);
        }
    }

    /** Load global color tags (config/cinematic_subtitles/color_tags.json) into ColorTagRegistry. */
    public static void loadGlobalColorTags() {
        // A missing file is normal, for example if release failed, and leaves the registry
        // untouched without logging.
        Path file = configRoot().resolve(GLOBAL_COLOR_TAGS);
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // An empty file parses to JsonNull and a top-level array is not an object; both are
            // rejected here before any tag is registered.
            if (root == null || !root.isJsonObject()) {
                LOGGER.warn("Global color tags file is not a JSON object: {}", file);
                return;
            }
            // Only primitive values are registered, read through getAsString, so a number such as
            // 16777215 reaches the registry as its text; object or array values are skipped.
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
                    ColorTagRegistry.register(e.getKey(), e.getValue().getAsString());
                }
            }
            // The count is the registry's total size rather than the number read from this file;
            // in reload() the registry was cleared first, so there the two match.
            LOGGER.info("Loaded {} global color tag(s) from {}", ColorTagRegistry.size(), file);
        } catch (Exception ex) {
            LOGGER.error("Failed to load global color tags {}", file, ex);
        }
    }

    /** Clear and reload all styles, returns the number of loaded styles */
    public static int reload() {
        // Both registries are emptied first so styles and tags whose files were deleted do not
        // survive the reload.
        SubtitleTypeRegistry.clear();
        ColorTagRegistry.clear();
        // Re-running bootstrap() restores any missing defaults before the styles folder is listed,
        // so their styles are loaded in this same pass.
        bootstrap();
        // Global tags load before the style files are parsed, so they are in ColorTagRegistry
        // before any style registers.
        loadGlobalColorTags();
        int count = 0;
        if (Files.isDirectory(stylesDir())) {
            // Files.list is not recursive, so only .json files directly inside styles/ are read;
            // the extension test is case-insensitive, so Foo.JSON also qualifies.
            try (Stream<Path> files = Files.list(stylesDir())) {
                for (Path file : files
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .toList()) {
                    // Only files that parse to a style are counted; a file that fails is logged
                    // inside loadFile() and adds nothing.
                    if (loadFile(file) != null) {
                        count++;
                    }
                }
            } catch (IOException ex) {
                LOGGER.error("Failed to list style directory {}", stylesDir(), ex);
            }
        }
        // These loaders run after the styles are registered and on every reload, even when no
        // style loaded.
        AnimationPresetLoader.reload();
        DecorationLoader.reload();
        FontFxLoader.reload();
        UnboundScreens.init();
        if (count == 0) {
            LOGGER.warn("No subtitle style loaded, built-in fallbacks will be used");
        } else {
            LOGGER.info("Loaded {} subtitle style(s) from {}", count, stylesDir());
        }
        return count;
    }

    /** Load a single style file and register it; returns null on failure */
    public static SubtitleStyleConfig loadFile(Path file) {
        // The file name without extension becomes the fallback type, for example dialogue.json
        // gives "dialogue" unless the JSON sets "type".
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // An empty file yields JsonNull here and is rejected without throwing.
            if (!root.isJsonObject()) {
                LOGGER.warn("Style file is not a JSON object: {}", file);
                return null;
            }
            SubtitleStyleConfig style = parseStyle(root.getAsJsonObject(), stripExtension(file.getFileName().toString()));
            SubtitleTypeRegistry.register(style);
            return style;
        } catch (Exception ex) {
            LOGGER.error("Failed to load style file {}", file, ex);
            return null;
        }
    }

    // ---------------------------------------------------------------- parsing

    public static SubtitleStyleConfig parseStyle(JsonObject o, String fallbackType) {
        // Starts from a freshly built config, so any key that is absent or unreadable keeps the
        // model's default; the nested font, layout and animation objects are taken from this
        // instance and edited in place.
        SubtitleStyleConfig style = new SubtitleStyleConfig();
        style.setType(string(o, "type", fallbackType));

        // Without a "font" node the style keeps every FontConfig default, including source, path
        // and fallback_builtin.
        JsonObject font = object(o, "font");
        if (font != null) {
            FontConfig f = style.getFont();
            // Unlike most font fields, source, path and fallback_builtin fall back to fixed
            // literals rather than the current value, so a font node that omits them resets those
            // three.
            f.setSource(parseFontSource(string(font, "source", "game_native")));
            f.setPath(string(font, "path", ""));
            f.setFallbackBuiltin(string(font, "fallback_builtin", ""));
            f.setSize(integer(font, "size", f.getSize()));
            f.setColor(string(font, "color", f.getColor()));
            f.setOutlineColor(string(font, "outline_color", f.getOutlineColor()));
            f.setOutlineWidth(integer(font, "outline_width", f.getOutlineWidth()));
            f.setGlow(bool(font, "glow", f.isGlow()));
            f.setGlowColor(string(font, "glow_color", f.getGlowColor()));
            f.setGlowRadius(integer(font, "glow_radius", f.getGlowRadius()));
            f.setShadow(bool(font, "shadow", f.isShadow()));
            f.setOldGlow(oldGlowFlag(font));
            f.setOversample(fnum(font, "oversample", f.getOversample()));
            f.setShiftX(fnum(font, "shift_x", f.getShiftX()));
            f.setShiftY(fnum(font, "shift_y", f.getShiftY()));
            // Multi-source fallback chain: "fallback_external" accepts a string (single or separated list) or an array
            JsonElement fbExt = font.get("fallback_external");
            // In the array form, non-string or blank entries are dropped and each kept name is
            // trimmed.
            if (fbExt != null && fbExt.isJsonArray()) {
                List<String> chain = new ArrayList<>();
                for (JsonElement e : fbExt.getAsJsonArray()) {
                    if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) {
                        chain.add(e.getAsString().trim());
                    }
                }
                f.setFallbackExternal(chain);
            } else {
                String singleFb = string(font, "fallback_external", "");
                if (!singleFb.isBlank()) {
                    // The string form is split on ASCII or full-width commas and semicolons and
                    // each piece is trimmed, so "a.ttf, b.ttf；c.ttf" becomes [a.ttf, b.ttf,
                    // c.ttf].
                    f.setFallbackExternal(Arrays.stream(singleFb.split("[,;，；]"))
                            .map(String::trim).toList());
                }
            }
        }

        JsonObject layout = object(o, "layout");
        if (layout != null) {
            LayoutConfig l = style.getLayout();
            // The default string is passed alongside the current value; as the shown call reads,
            // the current mode is the fallback LayoutMode.from returns for text it does not match.
            l.setMode(LayoutMode.from(string(layout, "mode", "horizontal"), l.getMode()));
            l.setAnchor(Anchor.from(string(layout, "anchor", "bottom_center"), l.getAnchor()));
            l.setOffsetX(integer(layout, "offset_x", l.getOffsetX()));
            l.setOffsetY(integer(layout, "offset_y", l.getOffsetY()));
            l.setLineSpacing(integer(layout, "line_spacing", l.getLineSpacing()));
            l.setCharSpacing(integer(layout, "char_spacing", l.getCharSpacing()));
        }

        // The entry and exit animation objects are edited in place, so their existing values stay
        // unless the node overrides them.
        JsonObject entry = object(o, "entry_animation");
        if (entry != null) {
            parseAnimation(entry, style.getEntryAnimation());
        }
        JsonObject exit = object(o, "exit_animation");
        if (exit != null) {
            parseAnimation(exit, style.getExitAnimation());
        }
        JsonObject idle = object(o, "idle_animation");
        if (idle != null) {
            style.setIdleAnimation(parseIdleAnimation(idle));
        }
        // parseKeyframes() returns null for an array with no object entries, so that case also
        // passes null to setKeyframes.
        JsonArray styleKeyframes = array(o, "keyframes");
        if (styleKeyframes != null) {
            style.setKeyframes(parseKeyframes(styleKeyframes));
        }
        JsonObject styleParticles = object(o, "particles");
        if (styleParticles != null) {
            style.setParticles(parseParticles(styleParticles));
        }
        JsonObject styleGlow = object(o, "glow_effect");
        if (styleGlow != null) {
            style.setGlowEffect(parseGlowEffect(styleGlow));
        }
        // per_line_duration keeps the style's current value when absent; language and
        // interrupt_mode below fall back to fixed values instead.
        style.setPerLineDuration(integer(o, "per_line_duration", style.getPerLineDuration()));

        style.setLanguage(string(o, "language", ""));
        style.setInterruptMode(SubtitleStyleConfig.InterruptMode.from(
                string(o, "interrupt_mode", "fade_out"), SubtitleStyleConfig.InterruptMode.FADE_OUT));
        // Tag keys go through ColorTagRegistry.normalize and values through FontConfig.parseColor,
        // and the LinkedHashMap keeps the file's key order.
        JsonObject tags = object(o, "color_tags");
        if (tags != null) {
            Map<String, Integer> parsed = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : tags.entrySet()) {
                if (e.getValue() != null && e.getValue().isJsonPrimitive()) {
                    // Only primitive values are kept; object and array values under color_tags are
                    // skipped.
                    parsed.put(ColorTagRegistry.normalize(e.getKey()),
                            FontConfig.parseColor(e.getValue().getAsString()));
                }
            }
            style.setColorTags(parsed);
        }

        // A "credits" wrapper wins; otherwise a style whose type equals "credits" in any letter
        // case is read as credits from its own top-level keys.
        JsonObject credits = object(o, "credits");
        if (credits != null) {
            style.setCredits(parseCredits(credits));
        } else if ("credits".equalsIgnoreCase(style.getType())) {
            // Parse directly when type=credits but there is no credits wrapper node
            style.setCredits(parseCredits(o));
        }

        // Animation library and decoration library references
        style.setAnimationRef(string(o, "animation_ref", string(o, "animation", "")));
        // Each reference uses a preferred key with an alias as fallback, so decorate_ref wins over
        // decorate just as animation_ref wins over animation on the line above.
        style.setDecorateRef(string(o, "decorate_ref", string(o, "decorate", "")));

        // Screen binding: an array "screen_bind"/"screens"/"bind_screens", or a single/separated string "screen_bind"/"screen"
        JsonElement screens = o.get("screen_bind");
        // The first of screen_bind, screens and bind_screens that is present is used; only the
        // array form is read from whichever key is found.
        if (screens == null) {
            screens = o.get("screens");
        }
        if (screens == null) {
            screens = o.get("bind_screens");
        }
        // Array entries that are primitives are copied as-is, with no trimming or blank filtering.
        if (screens != null && screens.isJsonArray()) {
            List<String> whitelist = new ArrayList<>();
            for (JsonElement e : screens.getAsJsonArray()) {
                if (e != null && e.isJsonPrimitive()) {
                    whitelist.add(e.getAsString());
                }
            }
            style.setScreenBind(whitelist);
        } else {
            // The string form reads only screen_bind, then screen, so a string placed under
            // screens or bind_screens is not read; "a, b" becomes [a, b].
            String single = string(o, "screen_bind", string(o, "screen", ""));
            if (!single.isBlank()) {
                style.setScreenBind(Arrays.stream(single.split("[,;，；]"))
                        .map(String::trim).toList());
            }
        }
        // The same preferred-key-then-alias rule as above: font_fx over fx, extends over
        // extends_style.
        style.setFontFx(string(o, "font_fx", string(o, "fx", "")));
        style.setExtendsStyle(string(o, "extends", string(o, "extends_style", "")));
        // Any top-level key not in the known list becomes a custom parameter.
        collectCustomParams(o, style.getCustomParams());
        // Entries in the "custom" object are applied after the top-level extras, and null values
        // are skipped.
        JsonObject custom = object(o, "custom");
        if (custom != null) {
            for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                Object value = toPlain(e.getValue());
                if (value != null) {
                    style.setCustomParam(e.getKey(), value);
                }
            }
        }
        return style;
    }

    /** Collect non-built-in fields as custom parameters */
    private static void collectCustomParams(JsonObject o, Map<String, Object> dest) {
        // Either argument being null makes this a no-op rather than an error.
        if (o == null || dest == null) {
            return;
        }
        // The set includes the credits fields, so keys such as scale or clip never become custom
        // parameters, even on a style that is not of credits type.
        Set<String> known = new HashSet<>(Arrays.asList(
                "type", "font", "layout", "entry_animation", "exit_animation", "idle_animation", "keyframes",
                "particles", "glow_effect", "per_line_duration", "language", "interrupt_mode", "color_tags",
                "credits", "groups", "sections", "animation", "animation_ref", "extends", "extends_style",
                "decorate", "decorate_ref", "screen_bind", "screens", "bind_screens", "screen", "font_fx", "fx", "custom",
                // built-in fields of credits
                "scroll_speed", "line_spacing", "group_spacing", "padding_top", "padding_bottom", "end_behavior",
                "background", "overlay_images", "remote", "title_style", "body_style",
                "scale", "title_decor", "clip"));
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (known.contains(e.getKey())) {
                continue;
            }
            // Values converting to null, for example a JSON null, are not stored, so the key stays
            // absent in dest.
            Object value = toPlain(e.getValue());
            if (value != null) {
                dest.put(e.getKey(), value);
            }
        }
    }

    /** Convert JSON to plain values (Boolean / Double / String / List / Map) */
    static Object toPlain(JsonElement el) {
        // A null element and JSON null both map to Java null; callers treat that as "no value".
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                // Every number becomes a Double, so 3 in the file reads back as 3.0; code reading
                // these values must not expect Integer.
                return p.getAsDouble();
            }
            return p.getAsString();
        }
        if (el.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement child : el.getAsJsonArray()) {
                // Array children are added even when they convert to null, so index positions
                // match the source array.
                list.add(toPlain(child));
            }
            return list;
        }
        if (el.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                // Object entries whose value converts to null are dropped, unlike array entries.
                Object v = toPlain(e.getValue());
                if (v != null) {
                    map.put(e.getKey(), v);
                }
            }
            return map;
        }
        return null;
    }

    /**
     * Used for both the "credits" wrapper and a credits-typed style read from its own keys; title
     * and body styles are parsed recursively with parseStyle() and their own fallback type names.
     */
    public static CreditsConfig parseCredits(JsonObject o) {
        CreditsConfig credits = new CreditsConfig();

        JsonObject title = object(o, "title_style");
        if (title != null) {
            credits.setTitleStyle(parseStyle(title, "credits_title"));
        }
        JsonObject body = object(o, "body_style");
        if (body != null) {
            credits.setBodyStyle(parseStyle(body, "credits_body"));
        }

        // A new list is always set, even without a "groups" array, so the result's groups are
        // never left as whatever CreditsConfig started with.
        List<CreditsGroup> groups = new ArrayList<>();
        JsonArray groupArray = array(o, "groups");
        if (groupArray != null) {
            for (JsonElement el : groupArray) {
                // Non-object groups are skipped silently, so the resulting list can be shorter
                // than the JSON array.
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject go = el.getAsJsonObject();
                CreditsGroup group = new CreditsGroup();
                group.setTitle(string(go, "title", ""));
                JsonArray members = array(go, "members");
                if (members != null) {
                    for (JsonElement m : members) {
                        // A plain string member has no image; an object member takes its "text"
                        // and an optional "image" object.
                        if (m.isJsonPrimitive()) {
                            group.addMember(m.getAsString(), null);
                        } else if (m.isJsonObject()) {
                            JsonObject mo = m.getAsJsonObject();
                            InlineImage image = null;
                            JsonObject imageObj = object(mo, "image");
                            if (imageObj != null) {
                                image = parseInlineImage(imageObj);
                            }
                            group.addMember(string(mo, "text", ""), image);
                        }
                    }
                }
                // Parallel images array: the i-th image belongs to the i-th member
                JsonArray imageArray = array(go, "images");
                if (imageArray != null) {
                    // The loop stops at the shorter of the two lists, so extra image entries are
                    // ignored; with 3 members and ["", "b.png"], index 0 is left as it was and
                    // index 1 gets an image with path b.png.
                    for (int k = 0; k < imageArray.size() && k < group.getImages().size(); k++) {
                        JsonElement imageEl = imageArray.get(k);
                        // An object entry is parsed as a full inline image, replacing whatever the
                        // member node set for that index.
                        if (imageEl.isJsonObject()) {
                            group.getImages().set(k, parseInlineImage(imageEl.getAsJsonObject()));
                        } else if (imageEl.isJsonPrimitive() && !imageEl.getAsString().isBlank()) {
                            InlineImage image = new InlineImage();
                            image.setPath(imageEl.getAsString());
                            group.getImages().set(k, image);
                        }
                    }
                }
                // Independent body style override for this group (body_style_override)
                JsonObject override = object(go, "body_style_override");
                // The override gets "credits_body" as its fallback type, like the shared body
                // style.
                if (override != null) {
                    group.setBodyStyleOverride(parseStyle(override, "credits_body"));
                }
                groups.add(group);
            }
        }
        credits.setGroups(groups);

        // Sections are added to the list CreditsConfig already holds, in file order, and
        // non-object entries are skipped.
        JsonArray sections = array(o, "sections");
        if (sections != null) {
            for (JsonElement el : sections) {
                if (el.isJsonObject()) {
                    credits.getSections().add(parseSection(el.getAsJsonObject()));
                }
            }
            // Only a warning: the config is still returned and used even when the sections have no
            // text or image lines.
            if (!credits.hasContent()) {
                LOGGER.warn("Credits 'sections' contain no body content (at least one text/image line is required)");
            }
        }

        JsonObject creditParticles = object(o, "particles");
        if (creditParticles != null) {
            credits.setParticles(parseParticles(creditParticles));
        }
        // The numeric layout fields keep CreditsConfig's defaults when absent or not readable as
        // integers.
        credits.setScrollSpeed(integer(o, "scroll_speed", credits.getScrollSpeed()));
        credits.setLineSpacing(integer(o, "line_spacing", credits.getLineSpacing()));
        credits.setGroupSpacing(integer(o, "group_spacing", credits.getGroupSpacing()));
        credits.setPaddingTop(integer(o, "padding_top", credits.getPaddingTop()));
        credits.setPaddingBottom(integer(o, "padding_bottom", credits.getPaddingBottom()));
        // The string fallback "stop" and the enum fallback STOP are both passed to
        // EndBehavior.from.
        credits.setEndBehavior(CreditsConfig.EndBehavior.from(
                string(o, "end_behavior", "stop"), CreditsConfig.EndBehavior.STOP));
        // scale is read as a double, unlike the integer spacing fields above.
        credits.setScale(doubleOf(o, "scale", credits.getScale()));
        JsonObject titleDecor = object(o, "title_decor");
        // The object form sets each decor field separately, keeping current values for keys it
        // lacks.
        if (titleDecor != null) {
            credits.setTitleDecorEnabled(bool(titleDecor, "enabled", credits.isTitleDecorEnabled()));
            credits.setTitleDecorChar(string(titleDecor, "char", credits.getTitleDecorChar()));
            credits.setTitleDecorCount(integer(titleDecor, "count", credits.getTitleDecorCount()));
            credits.setTitleDecorGap(string(titleDecor, "gap", credits.getTitleDecorGap()));
        } else {
            // The primitive form reaches this branch because object() returned null: a boolean
            // only toggles the decor, and any other primitive, for example "*", enables it and
            // sets that text as the character.
            JsonElement td = o.get("title_decor");
            if (td != null && td.isJsonPrimitive()) {
                if (td.getAsJsonPrimitive().isBoolean()) {
                    credits.setTitleDecorEnabled(td.getAsBoolean());
                } else {
                    credits.setTitleDecorEnabled(true);
                    credits.setTitleDecorChar(td.getAsString());
                }
            }
        }
        // Each clip edge falls back to its current value, so a clip node may set only some of x,
        // y, w and h.
        JsonObject clip = object(o, "clip");
        if (clip != null) {
            credits.setClipX(integer(clip, "x", credits.getClipX()));
            credits.setClipY(integer(clip, "y", credits.getClipY()));
            credits.setClipW(integer(clip, "w", credits.getClipW()));
            credits.setClipH(integer(clip, "h", credits.getClipH()));
        }
        // fit defaults to "cover" for credits backgrounds, whereas inline images default to
        // "contain".
        JsonObject background = object(o, "background");
        if (background != null) {
            credits.setBackgroundImage(string(background, "image", ""));
            credits.setBackgroundFit(string(background, "fit", "cover"));
        }
        // Overlay images are appended to the existing list; non-object entries are skipped.
        JsonArray overlays = array(o, "overlay_images");
        if (overlays != null) {
            for (JsonElement overlayEl : overlays) {
                if (!overlayEl.isJsonObject()) {
                    continue;
                }
                JsonObject io = overlayEl.getAsJsonObject();
                OverlayImage image = new OverlayImage();
                image.setPath(string(io, "path", ""));
                // Overlays anchor to CENTER by default, where subtitle layout defaults to
                // bottom_center.
                image.setAnchor(Anchor.from(string(io, "anchor", "center"), Anchor.CENTER));
                image.setOffsetX(integer(io, "offset_x", 0));
                image.setOffsetY(integer(io, "offset_y", 0));
                image.setWidth(integer(io, "width", 0));
                image.setHeight(integer(io, "height", 0));
                image.setFollowScroll(bool(io, "follow_scroll", false));
                image.setEntryAnimation(string(io, "entry_animation", ""));
                // entry_duration defaults to 500 when absent, while the size and offset fields
                // default to 0.
                image.setEntryDuration(integer(io, "entry_duration", 500));
                credits.getOverlayImages().add(image);
            }
        }
        // Without a remote node the remote fields stay at CreditsConfig defaults; with one, each
        // missing key falls back to the fixed value shown, including 3600 for cache_ttl.
        JsonObject remote = object(o, "remote");
        if (remote != null) {
            credits.setRemoteEnabled(bool(remote, "enabled", false));
            credits.setRemoteUrl(string(remote, "url", ""));
            credits.setRemoteFallbackFile(string(remote, "fallback_file", ""));
            credits.setRemoteCacheTtl(integer(remote, "cache_ttl", 3600));
        }
        return credits;
    }

    /**
     * Edits the given config in place; fields absent from the node keep their current values.
     */
    private static void parseAnimation(JsonObject o, AnimationConfig target) {
        target.setPreset(string(o, "preset", target.getPreset()));
        target.setDuration(integer(o, "duration", target.getDuration()));
        JsonObject params = object(o, "params");
        if (params != null) {
            // Only numeric and boolean params are kept, as doubles; strings, objects, arrays and
            // JSON null are skipped without a warning.
            for (String key : params.keySet()) {
                JsonElement v = params.get(key);
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    target.withParam(key, v.getAsDouble());
                } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                    // Booleans become 1.0 or 0.0, so {"loop": true} is stored as loop = 1.0.
                    target.withParam(key, v.getAsBoolean() ? 1.0 : 0.0);
                }
            }
        }
    }

    /**
     * Starts from a new config with preset "none", so an idle node without "preset" selects none
     * rather than any default kept elsewhere.
     */
    public static IdleAnimationConfig parseIdleAnimation(JsonObject o) {
        IdleAnimationConfig cfg = new IdleAnimationConfig();
        cfg.setPreset(string(o, "preset", "none"));

        // Parameters support both direct fields and a 'params' sub-node
        copyIdleParams(o, cfg);
        // The params sub-node is applied after the direct fields, so a key present in both is
        // passed to withParam twice, params last.
        JsonObject params = object(o, "params");
        if (params != null) {
            copyIdleParams(params, cfg);
        }

        // Color is handled separately because copyIdleParams() only takes numbers; the params
        // color is applied after the direct one.
        String color = string(o, "color", "");
        if (!color.isEmpty()) {
            cfg.withColor(color);
        }
        if (params != null) {
            String paramColor = string(params, "color", "");
            if (!paramColor.isEmpty()) {
                cfg.withColor(paramColor);
            }
        }
        return cfg;
    }

    /**
     * Every numeric key is copied, including ones that are not animation parameters; the string
     * "preset" and nested objects are skipped.
     */
    private static void copyIdleParams(JsonObject o, IdleAnimationConfig cfg) {
        for (String key : o.keySet()) {
            JsonElement v = o.get(key);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                cfg.withParam(key, v.getAsDouble());
            }
        }
    }

    /** Parse a single inline image node */
    public static InlineImage parseInlineImage(JsonObject io) {
        // A new image per call, so fields not in the node take the defaults written here rather
        // than any earlier value.
        InlineImage image = new InlineImage();
        image.setPath(string(io, "path", ""));
        // Width and height go through setImageLength() because they accept either a number or a
        // string.
        setImageLength(io, "width", image, true);
        setImageLength(io, "height", image, false);
        image.setFit(string(io, "fit", "contain"));
        image.setAlign(string(io, "align", "center"));
        image.setPosition(string(io, "position", "after"));
        image.setOffsetX(integer(io, "offset_x", 0));
        image.setOffsetY(integer(io, "offset_y", 0));
        // -1 is passed when spacing_above or spacing_below is absent, keeping "not set" apart from
        // an explicit 0.
        image.setSpacingAbove(integer(io, "spacing_above", -1));
        image.setSpacingBelow(integer(io, "spacing_below", -1));
        image.setFps(number(io, "fps", 0.0));
        // number() returns a double, narrowed to float for setAlpha.
        image.setAlpha((float) number(io, "alpha", 1.0));
        JsonArray imageKeyframes = array(io, "keyframes");
        if (imageKeyframes != null) {
            image.setKeyframes(parseKeyframes(imageKeyframes));
        }
        return image;
    }

    /** Parse a keyframe sequence (shared by styles and images); returns null for invalid/empty input */
    public static KeyframeTrack parseKeyframes(JsonArray frames) {
        // Besides null, an array with no object entries also gives null, so callers can treat null
        // as "no track".
        if (frames == null) {
            return null;
        }
        List<Keyframe> list = new ArrayList<>();
        // Frames are kept in file order and are not sorted by time here.
        for (JsonElement el : frames) {
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject ko = el.getAsJsonObject();
            Keyframe k = new Keyframe();
            // Time reads "time", then "t", then "at", else 0; {"t": 500, "dx": 4} gives time 500
            // and dx 4 with dy, scale, rotation and alpha left null.
            k.setTime(number(ko, "time", number(ko, "t", number(ko, "at", 0.0))));
            // The optional fields stay null when absent, so a frame can leave a channel unset
            // instead of forcing it to 0.
            k.setDx(optionalNumber(ko, "dx", "offset_x", "x"));
            k.setDy(optionalNumber(ko, "dy", "offset_y", "y"));
            k.setScale(optionalNumber(ko, "scale", "zoom"));
            k.setRotationDeg(optionalNumber(ko, "rotation", "rotation_deg", "rot", "angle"));
            k.setAlpha(optionalNumber(ko, "alpha", "opacity"));
            // An absent or empty easing string is passed with EASE_IN_OUT as the fallback.
            k.setEasing(Easing.from(string(ko, "easing", ""), Easing.EASE_IN_OUT));
            list.add(k);
        }
        return list.isEmpty() ? null : new KeyframeTrack(list);
    }

    /** Optional number: returns the first numeric value among the given keys, or null if none has one (unlike number() with a fallback, absent stays distinguishable from 0) */
    private static Double optionalNumber(JsonObject o, String... keys) {
        // Keys are tried in order and the first readable one wins, so with "dx" and "x" both
        // present, "dx" is used.
        for (String key : keys) {
            JsonElement el = o.get(key);
            if (el != null && el.isJsonPrimitive()) {
                try {
                    // getAsDouble also parses numeric strings, so "3" gives 3.0; a boolean or
                    // non-numeric string throws and the next key is tried.
                    return el.getAsDouble();
                } catch (Exception ignored) {
                    // skip non-numeric
                }
            }
        }
        return null;
    }

    /** Parse a particle effect node (shared by styles and credits) */
    public static ParticleConfig parseParticles(JsonObject po) {
        // Each field keeps ParticleConfig's default unless the node gives a readable value.
        ParticleConfig p = new ParticleConfig();
        p.setPath(string(po, "path", ""));
        // Aliases are read through nested fallbacks: source before src, direction before flow,
        // tint before color.
        p.setSource(string(po, "source", string(po, "src", "auto")));
        p.setCount(integer(po, "count", p.getCount()));
        p.setSize(number(po, "size", p.getSize()));
        p.setSizeJitter(number(po, "size_jitter", p.getSizeJitter()));
        p.setLifetime(integer(po, "lifetime", p.getLifetime()));
        p.setSpeed(number(po, "speed", p.getSpeed()));
        // An empty string is passed when neither direction nor flow is present, with the current
        // direction as the fallback.
        p.setDirection(ParticleConfig.Direction.from(string(po, "direction", string(po, "flow", "")), p.getDirection()));
        p.setAngle(number(po, "angle", p.getAngle()));
        p.setAngleJitter(number(po, "angle_jitter", p.getAngleJitter()));
        p.setGravity(number(po, "gravity", p.getGravity()));
        p.setDriftX(number(po, "drift_x", p.getDriftX()));
        p.setAlpha(number(po, "alpha", p.getAlpha()));
        p.setFadeIn(number(po, "fade_in", p.getFadeIn()));
        p.setFadeOut(number(po, "fade_out", p.getFadeOut()));
        p.setSpin(number(po, "spin", p.getSpin()));
        p.setTint(string(po, "tint", string(po, "color", p.getTint())));
        p.setAdditive(bool(po, "additive", p.isAdditive()));
        p.setFront(bool(po, "front", p.isFront()));
        p.setMargin(number(po, "margin", p.getMargin()));
        p.setLoop(bool(po, "loop", p.isLoop()));
        return p;
    }

    /** Parse a glow effect node */
    public static GlowConfig parseGlowEffect(JsonObject go) {
        // Fields keep GlowConfig's defaults when absent or unreadable.
        GlowConfig g = new GlowConfig();
        g.setColor(string(go, "color", g.getColor()));
        g.setRadius(integer(go, "radius", g.getRadius()));
        g.setIntensity(number(go, "intensity", g.getIntensity()));
        g.setPulsePeriod(integer(go, "pulse_period", g.getPulsePeriod()));
        g.setPulseMin(number(go, "pulse_min", g.getPulseMin()));
        g.setPulseMax(number(go, "pulse_max", g.getPulseMax()));
        // Uses the same legacy rule as the font block, so old_glow and glow_mode behave the same
        // in both places.
        g.setOldGlow(oldGlowFlag(go));
        return g;
    }

    /** Whether the glow node explicitly requests the legacy mode (old_glow:true / "glow_mode":"old"|"legacy"|"classic"); both the font and glow_effect paths reuse this rule */
    public static boolean oldGlowFlag(JsonObject o) {
        // A null node counts as not requesting legacy mode.
        if (o == null) {
            return false;
        }
        // bool() reads a string through Boolean.parseBoolean, so "true" in any case also enables
        // legacy mode.
        if (bool(o, "old_glow", false)) {
            return true;
        }
        // Trimmed and lowercased first, so " Legacy " matches; any other value, or no glow_mode,
        // gives false.
        String mode = string(o, "glow_mode", "").trim().toLowerCase(Locale.ROOT);
        return mode.equals("old") || mode.equals("legacy") || mode.equals("classic");
    }

    /** Parse a nested section node (shared by the credits top-level sections and children referenced by items) */
    public static CreditsSection parseSection(JsonObject so) {
        // Recurses through parseSection() for nested "section" items, so sections can nest to any
        // depth.
        CreditsSection s = new CreditsSection();
        s.setTitle(string(so, "title", ""));
        s.setStyleName(string(so, "style", ""));
        // The override is parsed as a full style with "credits_body" as its fallback type.
        JsonObject override = object(so, "style_override");
        if (override != null) {
            s.setStyleOverride(parseStyle(override, "credits_body"));
        }
        JsonArray items = array(so, "items");
        if (items != null) {
            // Items are checked in a fixed order: plain primitive, then "section", then "image",
            // then "path", then "text"; the first match wins and other object items are ignored.
            for (JsonElement el : items) {
                // A primitive item of any kind, including a number, becomes a text line through
                // getAsString.
                if (el.isJsonPrimitive()) {
                    s.addText(el.getAsString());
                    continue;
                }
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject io = el.getAsJsonObject();
                // An item holding both "section" and "image" becomes a nested section only,
                // because this check comes first.
                JsonObject nested = object(io, "section");
                if (nested != null) {
                    s.addSection(parseSection(nested));
                } else if (object(io, "image") != null) {
                    s.addImage(parseInlineImage(object(io, "image"))); // same line packs image + text
                    String text = string(io, "text", "");
                    if (!text.isEmpty()) {
                        s.addText(text);
                    }
                } else if (io.has("path") && io.get("path").isJsonPrimitive()) {
                    s.addImage(parseInlineImage(io));
                } else if (io.has("text") && io.get("text").isJsonPrimitive()) {
                    s.addText(io.get("text").getAsString());
                }
            }
        }
        return s;
    }

    /**
     * A missing or non-primitive value leaves the image's width or height unchanged.
     */
    private static void setImageLength(JsonObject o, String key, InlineImage image, boolean width) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return;
        }
        // Numbers go to the numeric setter and any other primitive goes to the String setter as
        // text.
        if (el.getAsJsonPrimitive().isNumber()) {
            double v = el.getAsDouble();
            if (width) {
                image.setWidth(v);
            } else {
                image.setHeight(v);
            }
        } else {
            // A boolean here also takes this branch and is passed as "true" or "false".
            String s = el.getAsString();
            if (width) {
                image.setWidth(s);
            } else {
                image.setHeight(s);
            }
        }
    }

    // ---------------------------------------------------------------- helper accessors

    public static double number(JsonObject o, String key, double fallback) {
        // A missing node, missing key or non-primitive value returns the fallback, which lets
        // callers pass the model's current value.
        if (o == null) {
            return fallback;
        }
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        // A numeric string such as "2.5" is parsed to 2.5; text like "abc" throws and the fallback
        // is returned.
        try {
            return el.getAsDouble();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Trimmed and lowercased first, so " Built_In " maps to BUILTIN; null and any unknown text map
     * to GAME_NATIVE.
     */
    private static FontSource parseFontSource(String raw) {
        if (raw == null) {
            return FontSource.GAME_NATIVE;
        }
        switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "external":
                return FontSource.EXTERNAL;
            case "builtin":
            case "built_in":
            case "resource":
                return FontSource.BUILTIN;
            default:
                return FontSource.GAME_NATIVE;
        }
    }

    /** Remove the file extension (everything from the last dot, unless the dot is the first character) */
    public static String stripExtension(String name) {
        // Cuts from the last dot, so a.b.json gives a.b; a name starting with a dot such as .json
        // is kept whole because dot is 0.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Returns null for a missing key or a non-object value, which callers use to mean the block is
     * absent and should be skipped.
     */
    public static JsonObject object(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement el = parent.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    /**
     * Returns null for a missing key or a non-array value; callers then keep their defaults.
     */
    public static JsonArray array(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement el = parent.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    /**
     * Any primitive is returned as text, so a number 12 reads as "12" and true as "true"; objects
     * and arrays give the fallback.
     */
    public static String string(JsonObject o, String key, String fallback) {
        if (o == null) {
            return fallback;
        }
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : fallback;
    }

    /**
     * A string that does not parse as an integer, such as "abc", throws and returns the fallback.
     */
    public static int integer(JsonObject o, String key, int fallback) {
        if (o == null) {
            return fallback;
        }
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return el.getAsInt();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * A numeric string is parsed like a number; objects, arrays and unparseable text give the
     * fallback.
     */
    public static double doubleOf(JsonObject o, String key, double fallback) {
        if (o == null) {
            return fallback;
        }
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return el.getAsDouble();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Reads through doubleOf() and narrows to float, so the fallback takes the same path as a read
     * value.
     */
    public static float fnum(JsonObject o, String key, float fallback) {
        return (float) doubleOf(o, key, fallback);
    }

    /**
     * Only objects, arrays and missing keys return the fallback here.
     */
    public static boolean bool(JsonObject o, String key, boolean fallback) {
        if (o == null) {
            return fallback;
        }
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return fallback;
        }
        // A non-boolean primitive is read with Boolean.parseBoolean, so "TRUE" gives true and
        // "yes" or 1 gives false rather than the fallback.
        try {
            return el.getAsBoolean();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Read and parse a bundled jar resource (absolute path, e.g. /assets/.../demo.sfst), returning null if it does not exist or fails to parse.
     */
    public static JsonObject readBundledJson(String path) {
        // Class.getResourceAsStream reads a name without a leading slash relative to this class's
        // package, so one is added: assets/x.json becomes /assets/x.json.
        String normalized = path.startsWith("/") ? path : "/" + path;
        try (InputStream is = StyleConfigLoader.class.getResourceAsStream(normalized)) {
            if (is == null) {
                return null;
            }
            // The reader wraps the stream so both are closed together; input is decoded as UTF-8
            // whatever the platform default is.
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                // Top-level arrays and JSON null give null, the same result as a missing resource
                // or a parse error.
                return root.isJsonObject() ? root.getAsJsonObject() : null;
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
