/*
 * Turns decoration JSON files into DecorationEffect objects and registers them in
 * DecorationRegistry. bootstrap copies the bundled default files into the decorations directory
 * without touching existing ones, and loadAll resets the registry to its builtins before scanning
 * that directory, so a file whose id matches a builtin replaces it. loadFile reads one file,
 * derives a fallback id from the file name and hands the root object to parse. toJson writes the
 * keys that parse reads, so a saved effect can be loaded back. reload runs bootstrap and then
 * loadAll in that order, so freshly released defaults are included in the count.
 */
package syvinor.cinematic_subtitles.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载图案效果文件。
 */
public final class DecorationLoader {

    /**
     * Shared by every method here; failures are logged and swallowed so that no loading step
     * throws to the caller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/Decoration");

    /** 随 mod 释放出的默认图案效果资源名（/assets/cinematic_subtitles/default_decorations/{name}.json）。 */
    private static final String[] DEFAULT_DECORATIONS = {"spin_runes", "float_sparkles", "pulse_halo"};

    /**
     * Only static members, so the constructor is private.
     */
    private DecorationLoader() {
    }

    /** 注册内置效果后扫描 decorations 目录并加载全部 .json（目录不存在时返回 0）。 */
    public static int loadAll() {
        // registerBuiltins clears the registry first, which drops effects loaded earlier from
        // files; builtins are always present even when the directory is missing.
        DecorationRegistry.registerBuiltins();
        int count = 0;
        // The count covers successfully parsed files only, not builtins; a missing directory
        // returns 0.
        Path dir = StyleConfigLoader.decorationsDir();
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // The suffix check is case-insensitive, so "Halo.JSON" is loaded too; Files.list gives
            // no ordering guarantee, so when two files share an id the one registered last wins.
            for (Path file : files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")).toList()) {
                DecorationEffect effect = loadFile(file);
                if (effect != null) {
                    count++;
                }
            }
        } catch (IOException e) {
            // A listing failure keeps any files already loaded and returns their count so far.
            LOGGER.error("Failed to list decorations directory {}", dir, e);
        }
        return count;
    }

    /**
     * 把一个 JsonObject 解析为 DecorationEffect；带 extends 且基底已注册时，叠加基底后保留自身的 id 与 extends。
     */
    public static DecorationEffect parse(JsonObject root, String fallbackId) {
        // Each field is read with a default, so an empty object yields a 32x32, centre-anchored,
        // fully opaque, front-drawn effect with no motion.
        DecorationEffect d = new DecorationEffect();
        d.setId(StyleConfigLoader.string(root, "id", fallbackId));
        d.setExtends(StyleConfigLoader.string(root, "extends", ""));

        // The image path is taken from "resource", then "path", then "image": with both
        // "path":"a.png" and "image":"b.png" present, "a.png" is used.
        d.setPath(StyleConfigLoader.string(root, "resource", StyleConfigLoader.string(root, "path", StyleConfigLoader.string(root, "image", ""))));
        d.setSource(InlineImage.Source.from(StyleConfigLoader.string(root, "source", "auto"), InlineImage.Source.AUTO));

        // The "relative" flag is read only inside a "size" object; with flat top-level
        // width/height it keeps the effect's default.
        JsonObject size = StyleConfigLoader.object(root, "size");
        if (size != null) {
            d.setWidth((float) StyleConfigLoader.doubleOf(size, "width", 32));
            d.setHeight((float) StyleConfigLoader.doubleOf(size, "height", 32));
            d.setRelativeSize(StyleConfigLoader.bool(size, "relative", false));
        } else {
            d.setWidth((float) StyleConfigLoader.doubleOf(root, "width", 32));
            d.setHeight((float) StyleConfigLoader.doubleOf(root, "height", 32));
        }

        d.setAnchor(Anchor.from(StyleConfigLoader.string(root, "anchor", "center"), Anchor.CENTER));
        d.setOffsetX((float) StyleConfigLoader.doubleOf(root, "offset_x", 0));
        d.setOffsetY((float) StyleConfigLoader.doubleOf(root, "offset_y", 0));
        d.setAlpha((float) StyleConfigLoader.doubleOf(root, "alpha", 1));
        // An fps of 0 is the default, and toJson omits fps unless it is above 0.
        d.setFps(StyleConfigLoader.doubleOf(root, "fps", 0));
        d.setFront(StyleConfigLoader.bool(root, "front", true));

        JsonObject motion = StyleConfigLoader.object(root, "motion");
        if (motion != null) {
            JsonObject move = StyleConfigLoader.object(motion, "move");
            if (move != null) {
                // Each motion value defaults to the effect's current value, so a key left out of
                // the block keeps what the effect already holds.
                d.withParam("amplitude_x", StyleConfigLoader.doubleOf(move, "amplitude_x", d.getAmplitudeX()));
                d.withParam("amplitude_y", StyleConfigLoader.doubleOf(move, "amplitude_y", d.getAmplitudeY()));
                d.withParam("speed_x", StyleConfigLoader.doubleOf(move, "speed_x", d.getSpeedX()));
                d.withParam("speed_y", StyleConfigLoader.doubleOf(move, "speed_y", d.getSpeedY()));
                // An unrecognised wave name falls back to the current axis instead of failing.
                d.setMoveAxis(DecorationEffect.MotionAxis.from(StyleConfigLoader.string(move, "wave", "sine"), d.getMoveAxis()));
            }
            JsonObject rotate = StyleConfigLoader.object(motion, "rotate");
            if (rotate != null) {
                d.withParam("amplitude_deg", StyleConfigLoader.doubleOf(rotate, "amplitude_deg", d.getAmplitudeDeg()));
                d.withParam("speed_deg", StyleConfigLoader.doubleOf(rotate, "speed_deg", d.getSpeedDeg()));
                d.setRotateAxis(DecorationEffect.MotionAxis.from(StyleConfigLoader.string(rotate, "wave", "sine"), d.getRotateAxis()));
            }
            JsonObject scale = StyleConfigLoader.object(motion, "scale");
            if (scale != null) {
                d.withParam("amplitude_scale", StyleConfigLoader.doubleOf(scale, "amplitude", d.getAmplitudeScale()));
                d.withParam("speed_scale", StyleConfigLoader.doubleOf(scale, "speed", d.getSpeedScale()));
                d.setScaleAxis(DecorationEffect.MotionAxis.from(StyleConfigLoader.string(scale, "wave", "sine"), d.getScaleAxis()));
            }
        }

        JsonObject custom = StyleConfigLoader.object(root, "custom");
        if (custom != null) {
            for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                // Custom entries that toPlain turns into null are skipped and not stored.
                Object v = StyleConfigLoader.toPlain(e.getValue());
                if (v != null) {
                    d.setCustomParam(e.getKey(), v);
                }
            }
        }

        // A base is applied only if it is already registered; otherwise the extends value stays on
        // the effect and DecorationRegistry.get resolves it at lookup time, which covers bases
        // loaded after this file.
        if (!d.getExtends().isEmpty()) {
            DecorationEffect base = DecorationRegistry.get(d.getExtends());
            if (base != null) {
                d = d.overlay(base);
                // The id and extends are read again from the JSON after overlay, so the result
                // keeps this file's own identity whatever overlay returned.
                d.setId(StyleConfigLoader.string(root, "id", fallbackId));
                d.setExtends(StyleConfigLoader.string(root, "extends", ""));
            }
        }

        return d;
    }

    /**
     * 创建目录并释放缺失的默认图案效果文件；已存在的文件不会被覆盖。
     */
    public static void bootstrap() {
        Path dir = StyleConfigLoader.decorationsDir();
        try {
            // If the directory cannot be created, nothing is released, and loadAll later finds no
            // directory and returns 0.
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("Failed to create decorations directory {}", dir, e);
            return;
        }
        for (String name : DEFAULT_DECORATIONS) {
            Path target = dir.resolve(name + ".json");
            // An existing file is never overwritten, so user edits to a released default survive
            // every reload.
            if (Files.exists(target)) {
                continue;
            }
            String resource = "/assets/cinematic_subtitles/default_decorations/" + name + ".json";
            try (InputStream in = DecorationLoader.class.getResourceAsStream(resource)) {
                if (in == null) {
                    // A default missing from the jar is logged and skipped; the other defaults are
                    // still released.
                    LOGGER.warn("Bundled decoration is missing: {}", resource);
                    continue;
                }
                Files.write(target, in.readAllBytes());
            } catch (IOException e) {
                LOGGER.warn("Failed to release decoration '{}'", resource, e);
            }
        }
    }

    /** 释放默认文件后重新加载全部（{@link #bootstrap()} + {@link #loadAll()}）。 */
    public static int reload() {
        // Releasing first means a deleted default file comes back and is counted by the following
        // loadAll.
        bootstrap();
        return loadAll();
    }

    /** 读单个文件，注册入 {@link DecorationRegistry}。 */
    public static DecorationEffect loadFile(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // A top-level array, primitive or JSON null is rejected with a warning instead of
            // being parsed.
            if (element == null || !element.isJsonObject()) {
                LOGGER.warn("Decoration file is not a JSON object: {}", file);
                return null;
            }
            // The file name without its extension is the id used when the JSON has no "id", so
            // "pulse_halo.json" registers as "pulse_halo".
            String fallbackId = StyleConfigLoader.stripExtension(file.getFileName().toString());
            DecorationEffect d = parse(element.getAsJsonObject(), fallbackId);
            d.setSourceLabel("file");
            DecorationRegistry.register(d);
            return d;
        } catch (Exception e) {
            LOGGER.error("Failed to load decoration file {}", file, e);
            return null;
        }
    }

    /** DecorationEffect → JsonObject（写文件源） */
    public static JsonObject toJson(DecorationEffect d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.getId());
        if (!d.getExtends().isEmpty()) {
            o.addProperty("extends", d.getExtends());
        }
        // The path is always written under "resource", the key parse checks first.
        o.addProperty("resource", d.getPath());
        o.addProperty("source", d.getSource().name().toLowerCase(Locale.ROOT));
        JsonObject size = new JsonObject();
        size.addProperty("width", d.getWidth());
        size.addProperty("height", d.getHeight());
        size.addProperty("relative", d.isRelativeSize());
        // The size block is always written with "relative", which parse reads only from inside
        // "size".
        o.add("size", size);
        o.addProperty("anchor", d.getAnchor().name().toLowerCase(Locale.ROOT));
        o.addProperty("offset_x", d.getOffsetX());
        o.addProperty("offset_y", d.getOffsetY());
        o.addProperty("alpha", d.getAlpha());
        if (d.getFps() > 0) {
            o.addProperty("fps", d.getFps());
        }
        o.addProperty("front", d.isFront());

        // All three motion blocks are written even when their values are unchanged defaults.
        JsonObject motion = new JsonObject();
        JsonObject move = new JsonObject();
        move.addProperty("amplitude_x", d.getAmplitudeX());
        move.addProperty("amplitude_y", d.getAmplitudeY());
        move.addProperty("speed_x", d.getSpeedX());
        move.addProperty("speed_y", d.getSpeedY());
        move.addProperty("wave", d.getMoveAxis().name().toLowerCase(Locale.ROOT));
        motion.add("move", move);
        JsonObject rotate = new JsonObject();
        rotate.addProperty("amplitude_deg", d.getAmplitudeDeg());
        rotate.addProperty("speed_deg", d.getSpeedDeg());
        rotate.addProperty("wave", d.getRotateAxis().name().toLowerCase(Locale.ROOT));
        motion.add("rotate", rotate);
        JsonObject scale = new JsonObject();
        scale.addProperty("amplitude", d.getAmplitudeScale());
        scale.addProperty("speed", d.getSpeedScale());
        scale.addProperty("wave", d.getScaleAxis().name().toLowerCase(Locale.ROOT));
        motion.add("scale", scale);
        o.add("motion", motion);

        if (!d.getCustomParams().isEmpty()) {
            JsonObject custom = new JsonObject();
            for (Map.Entry<String, Object> e : d.getCustomParams().entrySet()) {
                // Values are converted back with AnimationPresetLoader.plainToJson, which is
                // paired with the toPlain used in parse.
                custom.add(e.getKey(), AnimationPresetLoader.plainToJson(e.getValue()));
            }
            o.add("custom", custom);
        }
        return o;
    }
}
