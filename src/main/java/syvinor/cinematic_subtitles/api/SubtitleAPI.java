package syvinor.cinematic_subtitles.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import syvinor.cinematic_subtitles.animation.AnimationRegistry;
import syvinor.cinematic_subtitles.animation.DecorationMotion;
import syvinor.cinematic_subtitles.animation.SubtitleAnimation;
import syvinor.cinematic_subtitles.client.SubtitleLibraryLoader;
import syvinor.cinematic_subtitles.config.AnimationConfig;
import syvinor.cinematic_subtitles.config.AnimationPreset;
import syvinor.cinematic_subtitles.config.AnimationPresetLoader;
import syvinor.cinematic_subtitles.config.AnimationPresetRegistry;
import syvinor.cinematic_subtitles.config.ColorTagRegistry;
import syvinor.cinematic_subtitles.config.ConfigExporter;
import syvinor.cinematic_subtitles.config.DecorationEffect;
import syvinor.cinematic_subtitles.config.DecorationLoader;
import syvinor.cinematic_subtitles.config.DecorationRegistry;
import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.config.SubtitleFormat;
import syvinor.cinematic_subtitles.config.SubtitleLibraryScanner;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;
import syvinor.cinematic_subtitles.fontfx.BloomFx;
import syvinor.cinematic_subtitles.fontfx.ExtrudeFx;
import syvinor.cinematic_subtitles.fontfx.FontEffect;
import syvinor.cinematic_subtitles.fontfx.FontEffectRegistry;
import syvinor.cinematic_subtitles.fontfx.FontFxLoader;
import syvinor.cinematic_subtitles.fontfx.GlitchShiftFx;
import syvinor.cinematic_subtitles.fontfx.PerCharFx;
import syvinor.cinematic_subtitles.fontfx.ShootingStarFx;
import syvinor.cinematic_subtitles.parser.JsonTableParser;
import syvinor.cinematic_subtitles.parser.LrcParser;
import syvinor.cinematic_subtitles.parser.SfstParser;
import syvinor.cinematic_subtitles.parser.SrtParser;
import syvinor.cinematic_subtitles.render.FontSmoothingBridge;
import syvinor.cinematic_subtitles.render.ImageTexture;
import syvinor.cinematic_subtitles.screen.CinemaScreen;
import syvinor.cinematic_subtitles.screen.ScreenProvider;
import syvinor.cinematic_subtitles.screen.ScreenStage;
import syvinor.cinematic_subtitles.subtitle.SubtitleInstance;
import syvinor.cinematic_subtitles.subtitle.SubtitleLibrary;
import syvinor.cinematic_subtitles.subtitle.SubtitleManager;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.text.InlineColorParser;
import syvinor.cinematic_subtitles.text.LangTagExpander;
import syvinor.cinematic_subtitles.text.TextEscapes;

/**
 * Public entry point for the subtitle API. Other mods can:
 * <ul>
 *   <li>Register style templates, animation factories and animation presets</li>
 *   <li>Register, export and attach decoration effects</li>
 *   <li>Reload styles and the subtitle library</li>
 *   <li>Trigger / pause / resume / terminate / query subtitle instances</li>
 *   <li>Register global color tags</li>
 *   <li>Call the built-in {@code .json/.lrc/.srt/.sfst} parsers</li>
 * </ul>
 */
public final class SubtitleAPI {
    private SubtitleAPI() {
    }

    /* -------------------- styles / config -------------------- */

    public static void registerStyle(SubtitleStyleConfig config) {
        SubtitleTypeRegistry.register(config);
    }

    /** Registers a style parsed from JSON; the id becomes its type if none is given. */
    public static void registerStyle(String id, String json) {
        // Null arguments and a top-level JSON value that is not an object are silently ignored.
        // Malformed JSON makes Gson's parseString throw.
        if (id == null || json == null) return;
        JsonElement el = JsonParser.parseString(json);
        if (el == null || !el.isJsonObject()) return;
        SubtitleStyleConfig style = StyleConfigLoader.parseStyle(el.getAsJsonObject(), id);
        // A missing or blank type falls back to the registration id.
        if (style.getType() == null || style.getType().isBlank()) style.setType(id);
        registerStyle(style);
    }

    /** A copy of a registered style, or null. */
    public static SubtitleStyleConfig styleTemplate(String id) {
        // Returns a copy, so editing it does not change the registered template. Compare getStyle,
        // which returns the registered instance.
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(id);
        return style == null ? null : style.copy();
    }

    /** Exports a registered style. */
    public static Path exportStyle(String id) throws IOException {
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(id);
        if (style == null) throw new IllegalArgumentException("Style not registered: " + id);
        return ConfigExporter.exportStyle(style);
    }

    public static void registerAnimation(String name, Function<AnimationConfig, SubtitleAnimation> factory) {
        AnimationRegistry.register(name, factory);
    }

    /** Registers an animation preset. */
    public static void registerAnimationPreset(AnimationPreset preset) {
        AnimationPresetRegistry.register(preset);
    }

    /** Registers an animation preset parsed from JSON, with source "api". */
    public static void registerAnimationPreset(String id, String json) {
        if (id == null || json == null) return;
        JsonElement el = JsonParser.parseString(json);
        if (el == null || !el.isJsonObject()) return;
        AnimationPreset preset = AnimationPresetLoader.parse(el.getAsJsonObject(), id);
        // An empty parsed id falls back to the registration id. The source is always stamped
        // "api", whatever the JSON says.
        if (preset.getId().isEmpty()) preset.setId(id);
        preset.setSource("api");
        registerAnimationPreset(preset);
    }

    /** A copy of a registered animation preset, or null. */
    public static AnimationPreset animationPreset(String id) {
        AnimationPreset p = AnimationPresetRegistry.get(id);
        return p == null ? null : p.copy();
    }

    public static List<String> animationPresets() {
        return AnimationPresetRegistry.ids();
    }

    /** Exports a registered animation preset. */
    public static Path exportAnimationPreset(String id) throws IOException {
        AnimationPreset preset = AnimationPresetRegistry.get(id);
        if (preset == null) throw new IllegalArgumentException("Animation preset not registered: " + id);
        return ConfigExporter.exportAnimation(preset);
    }

    /** Exports a style AND an animation preset together. */
    public static Path[] exportStyleAndAnimation(String styleId, String animationId) throws IOException {
        // Both lookups run before either check, and a missing style is reported before a missing
        // preset.
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(styleId);
        AnimationPreset preset = AnimationPresetRegistry.get(animationId);
        if (style == null) throw new IllegalArgumentException("Style not registered: " + styleId);
        if (preset == null) throw new IllegalArgumentException("Animation preset not registered: " + animationId);
        return ConfigExporter.exportBoth(style, preset);
    }

    /* -------------------- global decorations -------------------- */

    public static void registerDecoration(DecorationEffect effect) {
        DecorationRegistry.register(effect);
    }

    /** Registers a decoration effect parsed from JSON, labelled "api". */
    public static void registerDecoration(String id, String json) {
        if (id == null || json == null) return;
        JsonElement el = JsonParser.parseString(json);
        if (el == null || !el.isJsonObject()) return;
        DecorationEffect effect = DecorationLoader.parse(el.getAsJsonObject(), id);
        // An empty parsed id falls back to the registration id, and the source label is always
        // "api".
        if (effect.getId().isEmpty()) effect.setId(id);
        effect.setSourceLabel("api");
        registerDecoration(effect);
    }

    /** A copy of a registered decoration, or null. */
    public static DecorationEffect decoration(String id) {
        DecorationEffect e = DecorationRegistry.get(id);
        return e == null ? null : e.copy();
    }

    public static List<String> decorations() {
        return DecorationRegistry.ids();
    }

    /** Registers a motion override for a decoration id. */
    public static void registerDecorationMotion(String id,
            BiFunction<String, Double, DecorationMotion.State> fn) {
        DecorationMotion.registerOverride(id, fn);
    }

    /** Remove a {@link #registerDecorationMotion} override. */
    public static void unregisterDecorationMotion(String id) {
        DecorationMotion.unregisterOverride(id);
    }

    /** Exports a registered decoration. */
    public static Path exportDecoration(String id) throws IOException {
        DecorationEffect effect = DecorationRegistry.get(id);
        if (effect == null) throw new IllegalArgumentException("Decoration not registered: " + id);
        return ConfigExporter.exportDecoration(effect);
    }

    /** Sets the decoration referenced by a subtitle type's style. */
    public static void attachDecoration(String subtitleType, String decorationId) {
        // Mutates the registered style in place. An unregistered type is silently ignored.
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(subtitleType);
        if (style != null) {
            style.setDecorateRef(decorationId);
        }
    }

    public static boolean hasStyle(String subtitleType) {
        return SubtitleTypeRegistry.contains(subtitleType);
    }

    public static SubtitleStyleConfig getStyle(String subtitleType) {
        // Returns the live registered instance, so changes to it affect every later use of the
        // type.
        return SubtitleTypeRegistry.get(subtitleType);
    }

    public static int reloadStyles() {
        // Cleared first so reloaded styles re-read their images rather than reusing cached
        // textures. The library reloads after the styles. Only the style loader's count is
        // returned.
        ImageTexture.clearCache();
        int n = StyleConfigLoader.reload();
        SubtitleLibraryLoader.reload();
        return n;
    }

    /* -------------------- triggers / tables -------------------- */

    public static void trigger(String subtitleType, SubtitleTable table) {
        SubtitleManager.get().trigger(subtitleType, table);
    }

    public static void triggerFromLocalization(String subtitleType, String... translationKeys) {
        trigger(subtitleType, SubtitleTable.fromLocalization(subtitleType, translationKeys));
    }

    public static void triggerFromLrc(String subtitleType, String tableId, InputStream lrcStream) throws IOException {
        trigger(subtitleType, LrcParser.parse(tableId, subtitleType, lrcStream));
    }

    public static void triggerFromLrcString(String subtitleType, String tableId, String lrcContent) {
        trigger(subtitleType, LrcParser.parse(tableId, subtitleType, lrcContent));
    }

    public static void triggerFromSrtString(String subtitleType, String tableId, String srtContent) {
        trigger(subtitleType, SrtParser.parse(tableId, subtitleType, srtContent));
    }

    public static void triggerFromJson(String subtitleType, String json) {
        trigger(subtitleType, JsonTableParser.parse(json, subtitleType));
    }

    /**
     * Triggers a subtitle read from {@code file}. The format is detected from the
     * file extension: {@code .lrc} (lyrics), {@code .srt} (SubRip), {@code .sfst},
     * or {@code .json} (subtitle table). Unsupported extensions
     * throw {@link IllegalArgumentException}; a missing file throws {@link IOException}.
     *
     * @param subtitleType display/style type for the trigger
     * @param file         path to a {@code .lrc/.srt/.sfst/.json} subtitle file
     */
    public static void triggerFromFile(String subtitleType, Path file) throws IOException {
        String name = file.getFileName().toString();
        // The file is read before the extension is checked. A missing file therefore throws
        // IOException even when its extension is unsupported.
        String content = Files.readString(file, StandardCharsets.UTF_8);
        // Drops only the last extension: "intro.en.srt" gives the id "intro.en", and ".srt" gives
        // an empty id.
        String id = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // Matching is case-insensitive, so "INTRO.SRT" is accepted.
        String lower = name.toLowerCase();
        if (lower.endsWith(".lrc")) {
            trigger(subtitleType, LrcParser.parse(id, subtitleType, content));
        } else if (lower.endsWith(".srt")) {
            trigger(subtitleType, SrtParser.parse(id, subtitleType, content));
        } else if (lower.endsWith(".sfst")) {
            trigger(subtitleType, SfstParser.parse(id, subtitleType, content));
        } else if (lower.endsWith(".json")) {
            // JsonTableParser takes the content first and the id second, unlike the other parsers.
            trigger(subtitleType, JsonTableParser.parse(content, id));
        } else {
            throw new IllegalArgumentException("Unsupported subtitle format: " + name);
        }
    }

    /* -------------------- lifecycle -------------------- */

    public static void pause(String subtitleType) {
        SubtitleManager.get().pause(subtitleType);
    }

    public static void resume(String subtitleType) {
        SubtitleManager.get().resume(subtitleType);
    }

    public static void terminate(String subtitleType) {
        SubtitleManager.get().terminate(subtitleType);
    }

    public static void terminateAll() {
        SubtitleManager.get().terminateAll();
    }

    public static boolean isRunning(String subtitleType) {
        SubtitleInstance instance = SubtitleManager.get().getInstance(subtitleType);
        // An instance that exists but is not renderable reports false here, while getInstance
        // still returns it.
        return instance != null && instance.isRenderable();
    }

    public static SubtitleInstance getInstance(String subtitleType) {
        return SubtitleManager.get().getInstance(subtitleType);
    }

    public static Collection<SubtitleInstance> activeInstances() {
        return SubtitleManager.get().getRenderable();
    }

    public static List<String> registeredTypes() {
        // A fixed snapshot of the ids registered at call time. Later registrations do not show up
        // in it.
        return List.copyOf(SubtitleTypeRegistry.all().keySet());
    }

    /* -------------------- color tags -------------------- */

    public static void registerColorTag(String name, String color) {
        ColorTagRegistry.register(name, color);
    }

    public static void registerColorTag(String name, int argb) {
        ColorTagRegistry.register(name, argb);
    }

    public static Integer colorTag(String name) {
        return ColorTagRegistry.resolve(name);
    }

    public static Map<String, Integer> colorTags() {
        return ColorTagRegistry.snapshot();
    }

    /* -------------------- parsing helpers / textures -------------------- */

    /** Resolves a color string to ARGB. */
    public static int parseColor(String raw) {
        return FontConfig.parseColor(raw);
    }

    public static String stripInlineColors(String raw) {
        return InlineColorParser.stripMarkers(raw);
    }

    /** Clears the image texture cache. */
    public static void clearImageCache() {
        ImageTexture.clearCache();
    }

    /* -------------------- idle animations -------------------- */

    /** Sets a subtitle type's idle animation. */
    public static void setIdleAnimation(String subtitleType, IdleAnimationConfig config) {
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(subtitleType);
        if (style != null) {
            style.setIdleAnimation(config);
        }
    }

    public static IdleAnimationConfig idleAnimation(String subtitleType) {
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(subtitleType);
        return style == null ? null : style.getIdleAnimation();
    }

    /* -------------------- .sfst subtitles -------------------- */

    /** Triggers a table parsed from {@code .sfst} text. */
    public static void triggerFromSfstString(String subtitleType, String tableId, String sfstContent) {
        trigger(subtitleType, SfstParser.parse(tableId, subtitleType, sfstContent));
    }

    public static void triggerFromSfst(String subtitleType, String tableId, InputStream sfstStream) throws IOException {
        trigger(subtitleType, SfstParser.parse(tableId, subtitleType, sfstStream));
    }

    /** Decodes escaped newline codes in {@code raw}. */
    public static String decodeNewlines(String raw) {
        return TextEscapes.decodeNewlines(raw);
    }

    /* -------------------- subtitle library -------------------- */

    /** Embeds a subtitle table in code under an id. */
    public static void registerEmbeddedSubtitle(String id, SubtitleTable table) {
        SubtitleLibrary.registerEmbedded(id, table);
    }

    /** Embeds subtitle text (.sfst/.lrc/.srt/.json) under an id. */
    public static void registerEmbeddedSubtitle(String id, SubtitleFormat format, String content) {
        if (format == null || content == null) return;
        // A null parse result is dropped without registering anything.
        SubtitleTable t = SubtitleLibraryLoader.parse(id, format, content, "normal", "default");
        if (t != null) SubtitleLibrary.registerEmbedded(id, t);
    }

    public static void removeEmbeddedSubtitle(String id) {
        SubtitleLibrary.removeEmbedded(id);
    }

    /** Global default subtitle format set through the API. */
    public static void setDefaultSubtitleFormat(SubtitleFormat format) {
        SubtitleLibrary.setDefaultFormat(SubtitleLibrary.PreferenceSource.API_GLOBAL, format);
    }

    public static void setDefaultSubtitleFormat(String format) {
        setDefaultSubtitleFormat(SubtitleFormat.from(format));
    }

    public static SubtitleFormat defaultSubtitleFormat() {
        // A null id asks for the preference that applies when no entry is given.
        return SubtitleLibrary.preferredFormat(null);
    }

    /** Per-entry player format preference; kept in memory only if writing it fails. */
    public static void setPreferredSubtitleFormat(String id, SubtitleFormat format) {
        if (id == null || format == null) return;
        // Any exception, including runtime ones, sends the preference to the in-memory PLAYER
        // source instead. When the write succeeds, nothing is set in memory here.
        try {
            SubtitleLibraryScanner.writePlayerPreference(StyleConfigLoader.configRoot(), id, format);
        } catch (Exception e) {
            SubtitleLibrary.setPreferred(id, SubtitleLibrary.PreferenceSource.PLAYER, format);
        }
    }

    public static void setPreferredSubtitleFormat(String id, String format) {
        SubtitleFormat f = SubtitleFormat.from(format);
        // A format string for which SubtitleFormat.from returns null is ignored.
        if (f != null) setPreferredSubtitleFormat(id, f);
    }

    public static SubtitleFormat preferredSubtitleFormat(String id) {
        return SubtitleLibrary.preferredFormat(id);
    }

    public static Set<SubtitleFormat> subtitleFormats(String id) {
        return SubtitleLibrary.availableFormats(id);
    }

    public static List<SubtitleLibrary.Entry> registeredSubtitles() {
        return SubtitleLibrary.snapshot();
    }

    /**
     * Loads a registered subtitle and triggers it under {@code typeOverride},
     * or the table's default type when none is given. Returns the loaded table.
     */
    public static SubtitleTable playSubtitle(String id, String typeOverride) {
        // Resource-pack overrides are refreshed on every play, so the load below sees the
        // currently applied packs.
        SubtitleLibraryLoader.refreshResourcePackOverrides();
        SubtitleTable t = SubtitleLibraryLoader.load(id, typeOverride, "default");
        // An unknown id throws, unlike the style and preset lookups, which return null.
        if (t == null) throw new IllegalArgumentException("Subtitle id not registered: " + id);
        // A blank override counts as absent, so the table's default type is used.
        String triggerType = (typeOverride != null && !typeOverride.isBlank()) ? typeOverride : t.getDefaultType();
        trigger(triggerType, t);
        return t;
    }

    public static void playSubtitle(String id) {
        playSubtitle(id, null);
    }

    /** Expands language tags in {@code raw}. */
    public static String expandLang(String raw) {
        return LangTagExpander.expand(raw);
    }

    /** Sets the default translator used to expand language tags. */
    public static void setLangTranslator(Function<String, String> translator) {
        LangTagExpander.setDefaultTranslator(translator);
    }

    public static void reloadSubtitleLibrary() {
        SubtitleLibraryLoader.reload();
    }

    /* -------------------- screen stage -------------------- */

    /** Declare a screen you own. */
    public static void declareScreen(CinemaScreen screen) { ScreenStage.declare(screen); }

    public static void declareScreen(String id) { ScreenStage.declare(id); }

    /** Show a specific set of screens. */
    public static void setActiveScreens(List<CinemaScreen> screens) {
        ScreenStage.setActive(screens);
    }

    /** Show a single screen fullscreen by id. */
    public static void setActiveScreen(String id) {
        // Replaces all active screens with this single fullscreen one.
        ScreenStage.setActive(CinemaScreen.fullscreen(id));
    }

    /** Show a single window with the given position and size. */
    public static void setActiveScreen(String id, int x, int y, int width, int height) {
        // Replaces all active screens with this single window.
        ScreenStage.setActive(CinemaScreen.window(id, x, y, width, height));
    }

    public static void clearActiveScreens() { ScreenStage.clearActive(); }

    /** Register a screen provider. */
    public static void registerScreenProvider(ScreenProvider provider) {
        ScreenStage.registerProvider(provider);
    }

    public static void unregisterScreenProvider(ScreenProvider provider) {
        ScreenStage.unregisterProvider(provider);
    }

    /** Currently shown screens. */
    public static List<CinemaScreen> activeScreens() { return ScreenStage.activeSnapshot(); }

    /** Declared screen ids. */
    public static List<String> declaredScreens() { return ScreenStage.declaredIds(); }

    /** Bind a subtitle type to screens. */
    public static boolean bindTypeToScreen(String type, String... screens) {
        return ScreenStage.bindTypeToScreen(type, screens);
    }

    /** A type's bound screen ids. */
    public static List<String> boundScreens(String type) {
        return ScreenStage.boundScreens(type);
    }

    /* -------------------- font effects -------------------- */

    /** Register a font effect. */
    public static void registerFontEffect(FontEffect effect) {
        FontEffectRegistry.register(effect);
    }

    public static void unregisterFontEffect(String id) {
        FontEffectRegistry.unregister(id);
    }

    public static FontEffect fontEffect(String id) {
        return FontEffectRegistry.get(id);
    }

    public static List<String> fontEffects() {
        return FontEffectRegistry.ids();
    }

    /** Exports a registered built-in font effect. */
    public static Path exportFontEffect(String id) throws IOException {
        FontEffect e = FontEffectRegistry.get(id);
        if (e == null) throw new IllegalArgumentException("Font effect not registered: " + id);
        // Only these five classes, and their subclasses, pass this check, a file preset's wrapper
        // by its wrapped effect. A new exportable effect type must be added to it.
        FontEffect inner = FontFxLoader.unwrap(e);
        if (!(inner instanceof ShootingStarFx) && !(inner instanceof GlitchShiftFx) && !(inner instanceof PerCharFx)
                && !(inner instanceof ExtrudeFx) && !(inner instanceof BloomFx)) {
            throw new IllegalArgumentException("Only built-in font effects can be exported: " + id);
        }
        return ConfigExporter.exportFontFx(e);
    }

    /* -------------------- font smoothing -------------------- */

    /** Toggles font smoothing. */
    public static void setFontSmoothing(boolean enabled) {
        FontSmoothingBridge.setEnabled(enabled);
    }

    public static boolean fontSmoothing() {
        return FontSmoothingBridge.enabled();
    }
}
