/*
 * Keeps the animation preset directory and the in-memory preset registry in step. bootstrap copies
 * bundled default files into the animation directory. loadAll re-registers the built-in presets,
 * then parses and registers every top-level .json file, so a file whose id matches a built-in
 * replaces it. parse and parseAnimation turn JSON into AnimationPreset objects, while toJson and
 * its helpers produce the shape that parse reads back; ConfigExporter uses toJson when writing
 * presets to disk.
 */
package syvinor.cinematic_subtitles.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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
 * Bootstraps, scans and serializes the global animation preset library
 * ({@code *.json} files in the animation directory).
 */
public final class AnimationPresetLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/Animation");

    /**
     * Names of the bundled preset files copied by bootstrap; each name, with .json appended, is
     * both the resource file name and the target file name.
     */
    private static final String[] DEFAULT_ANIMATIONS = {
            "neon_intro",
            "typewriter_reveal",
            "pop_shake",
            "glitch_cut",
            "soft_blink"
    };

    private AnimationPresetLoader() {}

    public static void bootstrap() {
        Path dir = StyleConfigLoader.animationDir();
        try {
            // If the directory cannot be created, no defaults are copied; loadAll then finds no
            // directory and returns 0 after putting back only the built-ins.
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("Failed to create animation directory {}", dir, e);
            return;
        }
        for (String name : DEFAULT_ANIMATIONS) {
            Path target = dir.resolve(name + ".json");
            // An existing file is never overwritten, so user edits to a released default survive
            // every reload, while a deleted default is restored by the next bootstrap.
            if (Files.exists(target)) {
                continue;
            }
            String resource = "/assets/cinematic_subtitles/default_animations/" + name + ".json";
            try (InputStream is = AnimationPresetLoader.class.getResourceAsStream(resource)) {
                // getResourceAsStream returns null when the resource is not on the classpath; that
                // case is logged rather than thrown, so the remaining defaults are still copied.
                if (is != null) {
                    Files.write(target, is.readAllBytes());
                } else {
                    LOGGER.warn("Bundled animation preset is missing: {}", resource);
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to release animation preset '{}'", resource, e);
            }
        }
    }

    /**
     * Returns the number of preset files that parsed and registered, not the registry size, which
     * also counts built-ins and aliases.
     */
    public static int reload() {
        bootstrap();
        return loadAll();
    }

    public static int loadAll() {
        // Built-ins are put back first, so any file with the same id, registered afterwards, takes
        // over that registry slot.
        AnimationPresetRegistry.registerBuiltins();
        int count = 0;
        Path dir = StyleConfigLoader.animationDir();
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only direct children whose name ends in .json in any letter case are read, and
            // subdirectories are not descended into. Files.list gives no fixed order, so when two
            // files declare the same id, which one stays registered depends on listing order.
            for (Path file : files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")).toList()) {
                AnimationPreset preset = loadFile(file);
                // A null result means the file failed and was already logged; it is simply not
                // counted.
                if (preset != null) {
                    count++;
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to list animation directory {}", dir, e);
        }
        return count;
    }

    public static AnimationPreset loadFile(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A top-level array or primitive is rejected here instead of failing later in parse.
            if (root == null || !root.isJsonObject()) {
                LOGGER.warn("Animation file is not a JSON object: {}", file);
                return null;
            }
            // The file name passed through stripExtension is used as the id when the JSON has no
            // "id".
            String fallback = StyleConfigLoader.stripExtension(file.getFileName().toString());
            AnimationPreset preset = parse(root.getAsJsonObject(), fallback);
            // Marks the preset as loaded from disk, in contrast to the "builtin" source set in
            // AnimationPresetRegistry.
            preset.setSource("file");
            AnimationPresetRegistry.register(preset);
            return preset;
        } catch (Exception e) {
            LOGGER.error("Failed to load animation file {}", file, e);
            return null;
        }
    }

    public static AnimationPreset parse(JsonObject o, String fallbackId) {
        AnimationPreset preset = new AnimationPreset(StyleConfigLoader.string(o, "id", fallbackId));
        // "extends" wins over the alternative key "extends_preset", and with neither present the
        // parent id is the empty string, meaning no parent; for {"extends_preset":"glow"} the
        // parent is "glow".
        preset.setExtendsPreset(StyleConfigLoader.string(o, "extends", StyleConfigLoader.string(o, "extends_preset", "")));

        JsonObject entry = StyleConfigLoader.object(o, "entry");
        // A section missing from the JSON leaves its setter uncalled, so the preset keeps whatever
        // entry, exit or idle it was constructed with.
        if (entry != null) {
            preset.setEntry(parseAnimation(entry));
        }
        JsonObject exit = StyleConfigLoader.object(o, "exit");
        if (exit != null) {
            preset.setExit(parseAnimation(exit));
        }
        JsonObject idle = StyleConfigLoader.object(o, "idle");
        if (idle != null) {
            preset.setIdle(StyleConfigLoader.parseIdleAnimation(idle));
        }
        JsonObject custom = StyleConfigLoader.object(o, "custom");
        if (custom != null) {
            for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                // Custom values are converted to plain Java values, and any that convert to null
                // are dropped rather than stored.
                Object value = StyleConfigLoader.toPlain(e.getValue());
                if (value != null) {
                    preset.setCustomParam(e.getKey(), value);
                }
            }
        }
        return preset;
    }

    private static AnimationConfig parseAnimation(JsonObject o) {
        // A section without "preset" falls back to fade_in, and one without "duration" falls back
        // to 500.
        AnimationConfig cfg = new AnimationConfig(StyleConfigLoader.string(o, "preset", "fade_in"),
                StyleConfigLoader.integer(o, "duration", 500));
        JsonObject params = StyleConfigLoader.object(o, "params");
        if (params != null) {
            for (Map.Entry<String, JsonElement> e : params.entrySet()) {
                JsonElement v = e.getValue();
                // Only JSON primitives become params: objects, arrays and nulls are skipped, and
                // strings fall through both checks below, so {"count":3,"loop":true,"label":"x"}
                // yields count=3.0 and loop=1.0 only.
                if (v == null || !v.isJsonPrimitive()) continue;
                JsonPrimitive p = v.getAsJsonPrimitive();
                if (p.isNumber()) {
                    cfg.withParam(e.getKey(), p.getAsDouble());
                } else if (p.isBoolean()) {
                    // Booleans become 1.0 or 0.0 because params hold only doubles; animationToJson
                    // writes them back as numbers, so a saved file loses the boolean form.
                    cfg.withParam(e.getKey(), p.getAsBoolean() ? 1.0 : 0.0);
                }
            }
        }
        return cfg;
    }

    public static JsonObject toJson(AnimationPreset preset) {
        JsonObject o = new JsonObject();
        o.addProperty("id", preset.getId());
        // Written under "extends", the key parse checks first; an empty parent is left out
        // entirely.
        if (!preset.getExtendsPreset().isEmpty()) {
            o.addProperty("extends", preset.getExtendsPreset());
        }
        // Entry, exit and idle are always written, so an exported file spells out every section
        // even when the source JSON omitted some.
        o.add("entry", animationToJson(preset.getEntry()));
        o.add("exit", animationToJson(preset.getExit()));
        o.add("idle", idleToJson(preset.getIdle()));
        if (!preset.getCustomParams().isEmpty()) {
            JsonObject custom = new JsonObject();
            for (Map.Entry<String, Object> e : preset.getCustomParams().entrySet()) {
                custom.add(e.getKey(), plainToJson(e.getValue()));
            }
            o.add("custom", custom);
        }
        return o;
    }

    private static JsonObject animationToJson(AnimationConfig cfg) {
        JsonObject o = new JsonObject();
        o.addProperty("preset", cfg.getPreset());
        o.addProperty("duration", cfg.getDuration());
        // An empty params map is left out; parseAnimation then leaves params empty again, so the
        // round trip keeps its shape.
        if (!cfg.getParams().isEmpty()) {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, Double> e : cfg.getParams().entrySet()) {
                params.addProperty(e.getKey(), e.getValue());
            }
            o.add("params", params);
        }
        return o;
    }

    private static JsonObject idleToJson(IdleAnimationConfig idle) {
        JsonObject o = new JsonObject();
        // The idle preset is an enum and is written as its constant name in lower case.
        o.addProperty("preset", idle.getPreset().name().toLowerCase(Locale.ROOT));
        JsonObject params = new JsonObject();
        // All eight idle parameters are written whatever the idle preset is.
        params.addProperty("amplitude_x", idle.getAmplitudeX());
        params.addProperty("amplitude_y", idle.getAmplitudeY());
        params.addProperty("speed", idle.getSpeed());
        params.addProperty("period", idle.getPeriod());
        params.addProperty("min_alpha", idle.getMinAlpha());
        params.addProperty("band_width", idle.getBandWidth());
        params.addProperty("gap", idle.getGap());
        params.addProperty("speed_tick", idle.getSpeedTick());
        o.add("params", params);
        o.addProperty("color", idle.getColor());
        return o;
    }

    /** Converts a plain Java value (map, iterable, primitive) back to a Gson element. */
    static JsonElement plainToJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (value instanceof Number n) {
            // Every number is widened to double, so an integer 3 is emitted as 3.0, and a long
            // beyond 2^53 loses precision.
            return new JsonPrimitive(n.doubleValue());
        }
        if (value instanceof String s) {
            return new JsonPrimitive(s);
        }
        if (value instanceof Map<?, ?> map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys are turned into text with String.valueOf, so a null key becomes "null".
                o.add(String.valueOf(e.getKey()), plainToJson(e.getValue()));
            }
            return o;
        }
        if (value instanceof Iterable<?> it) {
            JsonArray a = new JsonArray();
            for (Object child : it) {
                a.add(plainToJson(child));
            }
            return a;
        }
        // Any other type falls back to its String.valueOf text as a JSON string.
        return new JsonPrimitive(String.valueOf(value));
    }
}
