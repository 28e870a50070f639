package syvinor.cinematic_subtitles.fontfx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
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

import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.config.FontSource;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;

/**
 * Loads JSON font-effect presets from the fontfx config directory
 * into the {@link FontEffectRegistry}, and exports built-in effects back to JSON.
 */
public final class FontFxLoader {

    private FontFxLoader() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/FontFx");

    /** Bundled presets released into the fontfx directory when missing. */
    private static final String[] DEFAULT_FX = {
            "shooting_star",
            "shooting_star_gold",
            "star_rain",
            "glitch_shift",
            "glitch_shift_heavy",
            "glitch_shift_mild",
            "glitch_shift_shader",
            "typewriter_slam",
            "glyph_wave",
            "char_scatter",
            "extrude",
            "extrude_boss",
            "bloom_pulse",
            "bloom_intense",
    };

    /** Releases the bundled presets as real files when they are missing (never overwrites). */
    public static void bootstrap() {
        Path dir = StyleConfigLoader.fontfxDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("Failed to create fontfx directory {}", dir, e);
            // Without the directory nothing can be released, so all presets are skipped.
            return;
        }
        for (String id : DEFAULT_FX) {
            Path target = dir.resolve(id + ".json");
            // Existing files are never replaced, so deleting one restores the bundled version on
            // the next bootstrap.
            if (Files.exists(target)) continue;
            String res = "/assets/cinematic_subtitles/default_fontfx/" + id + ".json";
            try (InputStream in = FontFxLoader.class.getResourceAsStream(res)) {
                // A missing resource skips only that preset.
                if (in == null) {
                    LOGGER.warn("Bundled font effect is missing: {}", res);
                    continue;
                }
                // The bundled bytes are copied unchanged.
                Files.write(target, in.readAllBytes());
            } catch (IOException e) {
                LOGGER.warn("Failed to release font effect '{}'", res, e);
            }
        }
    }

    /**
     * Reloads JSON font effects. Re-registers built-ins first, then loads every
     * {@code .json} file in the fontfx directory.
     *
     * @return number of effects loaded from files
     */
    public static int reload() {
        // Missing bundled presets are released first so they are listed below; existing files are
        // left as they are, so user edits survive a reload.
        bootstrap();
        // Built-ins are registered before any file is parsed, so "extends" can always name a
        // built-in effect.
        FontEffectRegistry.registerBuiltins();
        Path dir = StyleConfigLoader.fontfxDir();
        int count = 0;
        // Creating the directory can fail in bootstrap; nothing is listed then.
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> stream = Files.list(dir)) {
            // Files.list gives no particular order, so a preset whose parent is not registered
            // yet waits for a later round, after the file that holds it; once a round loads
            // nothing, the rest load as they are. The suffix check is case-insensitive, so
            // "Preset.JSON" is included.
            List<Path> pending = stream
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .toList();
            boolean progress = true;
            while (!pending.isEmpty()) {
                List<Path> waiting = new ArrayList<>();
                for (Path file : pending) {
                    String parent = progress ? parentId(file) : null;
                    if (parent != null && !parent.isBlank() && FontEffectRegistry.get(parent) == null) {
                        waiting.add(file);
                        continue;
                    }
                    // Only files that parsed and registered are counted; failures are logged
                    // inside loadFile.
                    if (loadFile(file) != null) count++;
                }
                progress = waiting.size() < pending.size();
                pending = waiting;
            }
        } catch (IOException e) {
            LOGGER.error("Failed to list fontfx directory {}", dir, e);
        }
        return count;
    }

    /** The "extends" of a preset file, or null when it has none or cannot be read. */
    private static String parentId(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            return root != null && root.isJsonObject() ? optString(root.getAsJsonObject(), "extends", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads and registers one JSON file; returns null on failure (never throws). */
    public static FontEffect loadFile(Path file) {
        // Catching every Exception keeps one malformed file from ending the reload loop; the
        // failure is logged and null returned.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // Arrays, primitives and JSON null at the top level are rejected.
            if (root == null || !root.isJsonObject()) {
                LOGGER.warn("Font effect file is not a JSON object: {}", file);
                return null;
            }
            // The file name without ".json" serves as the id when the document has none.
            String fallbackId = StyleConfigLoader.stripExtension(file.getFileName().toString());
            FontEffect effect = parse(root.getAsJsonObject(), fallbackId);
            if (effect != null) FontEffectRegistry.register(effect);
            return effect;
        } catch (Exception e) {
            LOGGER.error("Failed to load font effect file {}", file, e);
            return null;
        }
    }

    /**
     * Parses a font-effect preset.
     *
     * <ul>
     *   <li>{@code kind}: {@code shooting_star} (default), {@code glitch_shift},
     *       {@code per_char} / {@code slam_chars} / {@code wave_chars} / {@code scatter_chars},
     *       {@code extrude} or {@code bloom}.</li>
     *   <li>{@code extends}: derive from another registered effect of the same family;
     *       a parent of another family is ignored.</li>
     *   <li>{@code style}: optional per-effect font overrides.</li>
     * </ul>
     *
     * @return the effect, or null when the id is missing or the kind is unknown.
     */
    public static FontEffect parse(JsonObject json, String fallbackId) {
        // The file-name fallback applies only when "id" is absent, JSON null or not a primitive;
        // an explicit "id": "" is blank and rejects the file instead of falling back.
        String id = optString(json, "id", fallbackId);
        if (id == null || id.isBlank()) {
            LOGGER.warn("Font effect id is missing");
            return null;
        }
        // The kind defaults to shooting_star; the switch uses a lower-cased copy.
        String kind = optString(json, "kind", "shooting_star");
        String inheritFrom = optString(json, "extends", null);
        Map<String, Object> custom = readCustom(json);
        FontConfig fxStyle = parseFxStyle(json.get("style"));
        boolean hasStyle = fxStyle != null;

        String lowerKind = kind.toLowerCase(Locale.ROOT);
        Map<String, Object> srcParams = new java.util.LinkedHashMap<>();

        // Keys of every family are collected whatever the kind, and each overlay receives the
        // whole map. Values that are not JSON numbers are skipped, so the parent or defaults keep
        // that field.
        collectDoubles(json, srcParams, "period", "burst", "chroma", "tear_px",
                "tear_count", "tear_window", "jitter", "flicker", "glow", "chroma_alpha",
                "stagger", "duration", "drop_px", "overshoot",
                "wave_amplitude_px", "wave_speed", "wave_char_phase", "hold",
                "scatter_px", "spin_deg",
                "depth", "step_x", "step_y", "tilt_wave", "glow_pulse", "glow_pulse_speed",
                "strength", "radius", "pulse", "pulse_speed");
        collectStrings(json, srcParams, "mode");
        // Any primitive is stored in its string form, so a numeric color reaches overlay as a
        // string.
        if (json.has("extrude_color") && json.get("extrude_color").isJsonPrimitive()) {
            srcParams.put("extrude_color", json.get("extrude_color").getAsString());
        } else if (json.has("extrude_color") && json.get("extrude_color").isJsonPrimitive() && json.get("extrude_color").getAsJsonPrimitive().isNumber()) {
            srcParams.put("extrude_color", json.get("extrude_color").getAsNumber());
        }


        // The parent is looked up in the registry as it stands at parse time; a blank or absent
        // "extends" means no parent. A file-based parent is unwrapped to its family's effect, and
        // its own custom block is kept under this preset's.
        FontEffect parent = inheritFrom != null && !inheritFrom.isBlank()
                ? FontEffectRegistry.get(inheritFrom) : null;
        if (parent instanceof Styled ps) ps.customParams().forEach(custom::putIfAbsent);
        parent = unwrap(parent);
        switch (lowerKind) {
            case "glitch_shift" -> {
                GlitchShiftFx base = parent instanceof GlitchShiftFx pr
                        ? pr : GlitchShiftFx.defaults();
                // ensure mode defaults based on the kind if not in json
                srcParams.putIfAbsent("mode", "cpu");
                return styled(base.overlay(srcParams), fxStyle, hasStyle, id, custom);
            }
            case "per_char", "slam_chars", "wave_chars", "scatter_chars" -> {
                PerCharFx base = parent instanceof PerCharFx pr
                        ? pr : PerCharFx.slam();
                // per_char and slam_chars add no mode, so the parent's or slam's mode stays;
                // wave_chars and scatter_chars force their own unless the file names one.
                if (lowerKind.equals("wave_chars")) srcParams.putIfAbsent("mode", "wave");
                else if (lowerKind.equals("scatter_chars")) srcParams.putIfAbsent("mode", "scatter");
                return styled(base.overlay(srcParams), fxStyle, hasStyle, id, custom);
            }
            case "extrude" -> {
                ExtrudeFx base = parent instanceof ExtrudeFx pr
                        ? pr : ExtrudeFx.defaults();
                return styled(base.overlay(srcParams), fxStyle, hasStyle, id, custom);
            }
            case "bloom" -> {
                BloomFx base = parent instanceof BloomFx pr
                        ? pr : BloomFx.defaults();
                // ensure mode defaults based on the kind if not in json
                srcParams.putIfAbsent("mode", "shader");
                return styled(base.overlay(srcParams), fxStyle, hasStyle, id, custom);
            }
            default -> {
                ShootingStarFx base = parent instanceof ShootingStarFx s
                        ? s : null;
                if (base == null && parent != null) {
                    LOGGER.warn("Font effect '{}' extends '{}', which is not a shooting_star "
                            + "JSON preset; extends ignored", id, inheritFrom);
                }
                // An unknown kind is accepted only when "extends" names a shooting-star parent;
                // the kind string is then ignored and the parent's values are used as the base.
                if (!"shooting_star".equalsIgnoreCase(kind) && base == null) {
                    LOGGER.warn("Unknown font effect kind '{}' for '{}'; only 'shooting_star' "
                            + "JSON presets are supported (register third-party effects via "
                            + "SubtitleAPI.registerFontEffect)", kind, id);
                    return null;
                }
                base = base == null ? ShootingStarFx.defaults() : base;
                // These shooting-star keys are read only in this branch, so other kinds never
                // receive them.
                readDouble(json, "angle_deg", srcParams);
                readDouble(json, "distance_px", srcParams);
                readDouble(json, "duration", srcParams);
                readDouble(json, "trail_px", srcParams);
                readDouble(json, "trail_segments", srcParams);
                readDouble(json, "trail_alpha", srcParams);
                readDouble(json, "trail_falloff", srcParams);
                readDouble(json, "tail_fade", srcParams);
                readDouble(json, "glow", srcParams);
                readDouble(json, "glow_pulse", srcParams);
                readDouble(json, "glow_pulse_speed", srcParams);
                return styled(base.overlay(srcParams), fxStyle, hasStyle, id, custom);
            }
        }
    }

    /**
     * Parses the optional per-effect style overrides from a JSON element.
     * A missing or non-object element returns null.
     *
     * <p>Supported keys:
     * {@code size}, {@code color}, {@code source}, {@code path}, {@code oversample},
     * {@code shift_x}, {@code shift_y},
     * {@code fallback_builtin}, {@code fallback_external} (array or comma string).
     */
    public static FontConfig parseFxStyle(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject o = element.getAsJsonObject();
        FontConfig f = new FontConfig();
        // The cast truncates, e.g. 17.9 becomes 17, and the clamp turns 0 or negative sizes into
        // 1.
        int size = (int) StyleConfigLoader.doubleOf(o, "size", f.getSize());
        f.setSize(Math.max(1, size));
        // only a non-blank color replaces the default one
        String color = StyleConfigLoader.string(o, "color", null);
        if (color != null && !color.isBlank()) f.setColor(color.trim());

        String source = StyleConfigLoader.string(o, "source", null);
        if (source != null && !source.isBlank()) {
            try {
                // Matched case-insensitively, e.g. "external" becomes EXTERNAL; an unknown name
                // keeps the default source.
                f.setSource(FontSource.valueOf(source.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                LOGGER.warn("fx style has unknown font source '{}'; builtin kept", source);
            }
        }

        String path = StyleConfigLoader.string(o, "path", null);
        // A present but blank path is stored as an empty string.
        if (path != null) f.setPath(path.trim());
        f.setOversample((float) StyleConfigLoader.doubleOf(o, "oversample", f.getOversample()));
        f.setShiftX((float) StyleConfigLoader.doubleOf(o, "shift_x", f.getShiftX()));
        f.setShiftY((float) StyleConfigLoader.doubleOf(o, "shift_y", f.getShiftY()));
        f.setFallbackBuiltin(StyleConfigLoader.string(o, "fallback_builtin", f.getFallbackBuiltin()));

        // Blank and non-primitive array items are dropped. A single string is split on ASCII or
        // full-width commas and semicolons, e.g. "a, b；c" gives [a, b, c]. An empty result keeps
        // the default list.
        com.google.gson.JsonElement fb = o.get("fallback_external");
        if (fb != null) {
            java.util.List<String> list = new java.util.ArrayList<>();
            if (fb.isJsonArray()) {
                for (com.google.gson.JsonElement e : fb.getAsJsonArray()) {
                    if (e.isJsonPrimitive() && !e.getAsString().isBlank()) list.add(e.getAsString().trim());
                }
            } else if (fb.isJsonPrimitive() && !fb.getAsString().isBlank()) {
                for (String token : fb.getAsString().split("[,;，；]")) {
                    if (!token.isBlank()) list.add(token.trim());
                }
            }
            if (!list.isEmpty()) f.setFallbackExternal(list);
        }
        return f;
    }

    /** The effect under a {@link Styled} wrapper, or {@code fx} itself. */
    public static FontEffect unwrap(FontEffect fx) {
        // Removes one level of wrapping only.
        return fx instanceof Styled s ? s.inner() : fx;
    }

    /**
     * Wrapper that delegates to the inner effect while carrying a style
     * override and/or an id override.
     */
    public static final class Styled implements FontEffect {
        private final FontEffect inner;
        private final FontConfig style;
        private final String idOverride;
        private final java.util.Map<String, Object> params;

        Styled(FontEffect inner, FontConfig style) {
            this(inner, style, null, inner.customParams());
        }

        Styled(FontEffect inner, FontConfig style, String idOverride, java.util.Map<String, Object> params) {
            this.inner = inner;
            this.style = style;
            this.idOverride = idOverride;
            this.params = params;
        }

        public FontEffect inner() {
            return inner;
        }

        /** The override id when present, otherwise the inner effect's id. */
        @Override
        public String id() {
            return idOverride != null ? idOverride : inner.id();
        }

        /** The wrapped effect's parameters under the preset's own {@code custom} block. */
        @Override
        public java.util.Map<String, Object> customParams() {
            return params;
        }

        /** Delegates to the wrapped effect. */
        @Override
        public String shaderProgram() {
            return inner.shaderProgram();
        }

        @Override
        public FontEffect.State sample(FontEffect.Context ctx) {
            return inner.sample(ctx);
        }

        @Override
        public FontConfig fxStyle() {
            return style;
        }
    }

    /** Wraps only when there is something to wrap; passes nulls through. */
    private static FontEffect styled(FontEffect fx, FontConfig style, boolean hasStyle, String id,
                                     Map<String, Object> custom) {
        if (fx == null) return null;
        boolean hasS = hasStyle && style != null;
        // A wrapper is needed only when the preset id differs from the id the overlay produced,
        // e.g. a file "my_glitch.json" built on glitch_shift defaults, or the file has custom params.
        boolean hasId = id != null && !id.equals(fx.id());
        if (!hasS && !hasId && custom.isEmpty()) return fx;
        Map<String, Object> params = new LinkedHashMap<>(fx.customParams());
        params.putAll(custom);
        return new Styled(fx, hasS ? style : null, hasId ? id : null, params);
    }

    /** Reads the flat {@code custom} object as string values. */
    private static Map<String, Object> readCustom(JsonObject json) {
        // Primitives become strings, e.g. 2 becomes "2"; arrays and objects become their JSON
        // text; JSON null is kept as a null value.
        Map<String, Object> custom = new java.util.LinkedHashMap<>();
        JsonElement element = json.get("custom");
        if (element == null || !element.isJsonObject()) return custom;
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                custom.put(entry.getKey(), null);
            } else if (value.isJsonPrimitive()) {
                custom.put(entry.getKey(), value.getAsString());
            } else {
                custom.put(entry.getKey(), value.toString());
            }
        }
        return custom;
    }

    private static void readDouble(JsonObject json, String key, Map<String, Object> srcParams) {
        JsonElement element = json.get(key);
        // Only JSON numbers count; numeric strings such as "1.5" and booleans are ignored.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            srcParams.put(key, element.getAsDouble());
        }
    }

    private static void collectDoubles(JsonObject json, Map<String, Object> srcParams, String... keys) {
        for (String k : keys) readDouble(json, k, srcParams);
    }

    private static void collectStrings(JsonObject json, Map<String, Object> srcParams, String... keys) {
        for (String k : keys) {
            // Any primitive is stored as a string, e.g. true becomes "true".
            String val = optString(json, k, null);
            if (val != null) srcParams.put(k, val);
        }
    }

    private static String optString(JsonObject json, String key, String fallback) {
        JsonElement element = json.get(key);
        // JSON null is not a primitive, so it yields the fallback as if the key were absent.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /** Serializes a glitch_shift effect to a JSON preset document. */
    public static String toJson(GlitchShiftFx fx) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"id\": \"").append(fx.id()).append("\",\n");
        sb.append("  \"kind\": \"glitch_shift\",\n");
        // The mode is written explicitly so that parsing this document back does not fall to
        // parse's default for the kind.
        sb.append("  \"mode\": \"").append(fx.shaderMode() ? "shader" : "cpu").append("\",\n");
        sb.append("  \"period\": ").append(fx.period()).append(",\n");
        sb.append("  \"burst\": ").append(fx.burst()).append(",\n");
        sb.append("  \"chroma\": ").append(fx.chroma()).append(",\n");
        sb.append("  \"tear_px\": ").append(fx.tearPx()).append(",\n");
        sb.append("  \"tear_count\": ").append(fx.tearCount()).append(",\n");
        sb.append("  \"tear_window\": ").append(fx.tearWindow()).append(",\n");
        sb.append("  \"jitter\": ").append(fx.jitter()).append(",\n");
        sb.append("  \"flicker\": ").append(fx.flicker()).append(",\n");
        sb.append("  \"glow\": ").append(fx.glow()).append(",\n");
        sb.append("  \"chroma_alpha\": ").append(fx.chromaAlpha()).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /** Serializes a per_char effect to a JSON preset document. */
    public static String toJson(PerCharFx fx) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"id\": \"").append(fx.id()).append("\",\n");
        // parse adds no default mode for per_char, so the mode written on the next line decides it
        // on the way back.
        sb.append("  \"kind\": \"per_char\",\n");
        // Lower-cased enum name, e.g. WAVE becomes "wave", the same form parse puts into the map.
        sb.append("  \"mode\": \"").append(fx.mode().name().toLowerCase(Locale.ROOT)).append("\",\n");
        sb.append("  \"stagger\": ").append(fx.stagger()).append(",\n");
        sb.append("  \"duration\": ").append(fx.duration()).append(",\n");
        sb.append("  \"drop_px\": ").append(fx.dropPx()).append(",\n");
        sb.append("  \"overshoot\": ").append(fx.overshoot()).append(",\n");
        sb.append("  \"wave_amplitude_px\": ").append(fx.waveAmplitudePx()).append(",\n");
        sb.append("  \"wave_speed\": ").append(fx.waveSpeed()).append(",\n");
        sb.append("  \"wave_char_phase\": ").append(fx.waveCharPhase()).append(",\n");
        sb.append("  \"hold\": ").append(fx.hold()).append(",\n");
        sb.append("  \"scatter_px\": ").append(fx.scatterPx()).append(",\n");
        sb.append("  \"spin_deg\": ").append(fx.spinDeg()).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /** Serializes an extrude effect to a JSON preset document. */
    public static String toJson(ExtrudeFx fx) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"id\": \"").append(fx.id()).append("\",\n");
        sb.append("  \"kind\": \"extrude\",\n");
        sb.append("  \"depth\": ").append(fx.depth()).append(",\n");
        sb.append("  \"step_x\": ").append(fx.stepX()).append(",\n");
        sb.append("  \"step_y\": ").append(fx.stepY()).append(",\n");
        // %08X gives eight upper-case hex digits with leading zeros, e.g. 0x80FF00 becomes
        // "0080FF00".
        sb.append("  \"extrude_color\": \"").append(String.format("%08X", fx.extrudeColor())).append("\",\n");
        sb.append("  \"tilt_wave\": ").append(fx.tiltWave()).append(",\n");
        sb.append("  \"glow_pulse\": ").append(fx.glowPulse()).append(",\n");
        sb.append("  \"glow_pulse_speed\": ").append(fx.glowPulseSpeed()).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /** Serializes a bloom effect to a JSON preset document. */
    public static String toJson(BloomFx fx) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"id\": \"").append(fx.id()).append("\",\n");
        sb.append("  \"kind\": \"bloom\",\n");
        sb.append("  \"mode\": \"").append(fx.shaderMode() ? "shader" : "cpu").append("\",\n");
        sb.append("  \"strength\": ").append(fx.strength()).append(",\n");
        sb.append("  \"radius\": ").append(fx.radius()).append(",\n");
        sb.append("  \"pulse\": ").append(fx.pulse()).append(",\n");
        sb.append("  \"pulse_speed\": ").append(fx.pulseSpeed()).append(",\n");
        sb.append("  \"chroma\": ").append(fx.chroma()).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Serializes a {@link FontEffect} to a JSON preset document (round-tripable
     * through {@link #parse}). Works for built-in effects: {@link ShootingStarFx},
     * {@link GlitchShiftFx}, {@link PerCharFx}, {@link ExtrudeFx}, and {@link BloomFx}.
     * Third-party {@link FontEffect} implementations throw
     * {@link IllegalArgumentException}.
     *
     * @param fx effect to serialize
     * @return pretty-printed JSON
     */
    public static String toJson(FontEffect fx) {
        // The inner effect writes its own id; a Styled wrapper's override id
        // is put back into the output afterwards.
        String forcedId = null;
        // Only the wrapper's id survives export; its style override is not written.
        if (fx instanceof Styled styled) {
            if (styled.idOverride != null && !styled.idOverride.equals(styled.inner.id())) {
                forcedId = styled.idOverride;
            }
            fx = styled.inner;
        }
        String json;
        if (fx instanceof ShootingStarFx s) json = toJson(s);
        else if (fx instanceof GlitchShiftFx g) json = toJson(g);
        else if (fx instanceof PerCharFx p) json = toJson(p);
        else if (fx instanceof ExtrudeFx e) json = toJson(e);
        else if (fx instanceof BloomFx b) json = toJson(b);
        else throw new IllegalArgumentException("Only built-in font effects support JSON export: " + fx.id());
        // The inner document's id line is swapped for the override, e.g. "glitch_shift" becomes
        // the preset's own id.
        return forcedId != null
                ? json.replace("\"id\": \"" + fx.id() + "\"", "\"id\": \"" + forcedId + "\"")
                : json;
    }

    /**
     * Serializes a shooting_star effect to a JSON preset document.
     * Output round-trips through {@link #parse}; all fields are written and
     * no {@code extends} key is emitted.
     *
     * @param fx effect to serialize
     * @return pretty-printed JSON
     */
    public static String toJson(ShootingStarFx fx) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"id\": \"").append(fx.id()).append("\",\n");
        sb.append("  \"kind\": \"shooting_star\",\n");
        sb.append("  \"angle_deg\": ").append(fx.angleDeg()).append(",\n");
        sb.append("  \"distance_px\": ").append(fx.distancePx()).append(",\n");
        sb.append("  \"duration\": ").append(fx.duration()).append(",\n");
        sb.append("  \"trail_px\": ").append(fx.trailPx()).append(",\n");
        sb.append("  \"trail_segments\": ").append(fx.trailSegments()).append(",\n");
        sb.append("  \"trail_alpha\": ").append(fx.trailAlpha()).append(",\n");
        sb.append("  \"trail_falloff\": ").append(fx.trailFalloff()).append(",\n");
        sb.append("  \"tail_fade\": ").append(fx.tailFade()).append(",\n");
        sb.append("  \"glow\": ").append(fx.glow()).append(",\n");
        sb.append("  \"glow_pulse\": ").append(fx.glowPulse()).append(",\n");
        sb.append("  \"glow_pulse_speed\": ").append(fx.glowPulseSpeed()).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
