/*
 * Writes styles, animation presets, decoration effects and font effects as JSON files into their
 * configured directories. Each export method checks for a non-blank id, creates the directory and
 * derives the file name through safeName. It then overwrites any existing file with UTF-8 text
 * plus a trailing line separator. styleToJson builds the style object here and leaves out most
 * fields that hold a default or empty value, while the other types are converted by their own
 * loaders' toJson.
 */
package syvinor.cinematic_subtitles.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import syvinor.cinematic_subtitles.fontfx.FontEffect;
import syvinor.cinematic_subtitles.fontfx.FontFxLoader;
import syvinor.cinematic_subtitles.fontfx.ShootingStarFx;

/**
 * Serializes config objects to pretty-printed JSON files.
 */
public final class ConfigExporter {
    /**
     * HTML escaping is off, so characters such as <, > and & are written literally instead of as
     * unicode escape sequences.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private ConfigExporter() {}

    /** Writes the style to {@code <type>.json} in the styles directory. */
    public static Path exportStyle(SubtitleStyleConfig style) throws IOException {
        // Validation runs before any directory is created, so a rejected style leaves the disk
        // untouched.
        if (style == null || style.getType() == null || style.getType().isBlank()) {
            throw new IllegalArgumentException("Style id is empty");
        }
        Path dir = StyleConfigLoader.stylesDir();
        // Directories are created on demand, so exporting does not depend on the directory already
        // existing.
        Files.createDirectories(dir);
        // The style's type serves as its file name, so two types that sanitize alike, such as "a
        // b" and "a_b", share one file, and the later export replaces the earlier one.
        Path target = dir.resolve(safeName(style.getType()) + ".json");
        // Files.writeString with no options creates or truncates the target, so an existing file
        // is replaced.
        Files.writeString(target, GSON.toJson(styleToJson(style)) + System.lineSeparator(), StandardCharsets.UTF_8);
        return target;
    }

    /** Writes the preset to {@code <id>.json} in the animation directory. */
    public static Path exportAnimation(AnimationPreset preset) throws IOException {
        if (preset == null || preset.getId() == null || preset.getId().isBlank()) {
            throw new IllegalArgumentException("Animation preset id is empty");
        }
        Path dir = StyleConfigLoader.animationDir();
        Files.createDirectories(dir);
        Path target = dir.resolve(safeName(preset.getId()) + ".json");
        Files.writeString(target, GSON.toJson(AnimationPresetLoader.toJson(preset)) + System.lineSeparator(), StandardCharsets.UTF_8);
        return target;
    }

    /** Writes both a style and an animation preset; returns both paths. */
    public static Path[] exportBoth(SubtitleStyleConfig style, AnimationPreset preset) throws IOException {
        // The style is written first. If that throws, no animation file is written; if the
        // animation export throws, the style file is already on disk.
        return new Path[]{exportStyle(style), exportAnimation(preset)};
    }

    /** Writes the decoration effect to {@code <id>.json} in the decorations directory. */
    public static Path exportDecoration(DecorationEffect effect) throws IOException {
        if (effect == null || effect.getId() == null || effect.getId().isBlank()) {
            throw new IllegalArgumentException("Decoration id is empty");
        }
        Path dir = StyleConfigLoader.decorationsDir();
        Files.createDirectories(dir);
        Path target = dir.resolve(safeName(effect.getId()) + ".json");
        Files.writeString(target, GSON.toJson(DecorationLoader.toJson(effect)) + System.lineSeparator(), StandardCharsets.UTF_8);
        return target;
    }

    /** Writes the font effect to {@code <id>.json} in the fontfx directory. */
    public static Path exportFontFx(FontEffect fx) throws IOException {
        if (fx == null || fx.id() == null || fx.id().isBlank()) {
            throw new IllegalArgumentException("Font effect id is empty");
        }
        Path dir = StyleConfigLoader.fontfxDir();
        Files.createDirectories(dir);
        Path target = dir.resolve(safeName(fx.id()) + ".json");
        // FontFxLoader.toJson's result is written as is, without going through GSON, so its
        // formatting is set by that loader.
        Files.writeString(target, FontFxLoader.toJson(fx) + System.lineSeparator(), StandardCharsets.UTF_8);
        return target;
    }

    /** Writes a ShootingStarFx to {@code <id>.json} in the fontfx directory. */
    public static Path exportFontFx(ShootingStarFx fx) throws IOException {
        // The cast selects the FontEffect overload; without it the call would resolve to this
        // method again and recurse without end.
        return exportFontFx((FontEffect) fx);
    }

    public static JsonObject styleToJson(SubtitleStyleConfig style) {
        JsonObject o = new JsonObject();
        o.addProperty("type", style.getType());

        FontConfig f = style.getFont();
        JsonObject font = new JsonObject();
        // Enums are written as their constant names in lower case.
        font.addProperty("source", f.getSource().name().toLowerCase(Locale.ROOT));
        if (!f.getPath().isEmpty()) {
            font.addProperty("path", f.getPath());
        }
        if (!f.getFallbackBuiltin().isEmpty()) {
            font.addProperty("fallback_builtin", f.getFallbackBuiltin());
        }
        font.addProperty("size", f.getSize());
        font.addProperty("color", f.getColor());
        font.addProperty("outline_color", f.getOutlineColor());
        font.addProperty("outline_width", f.getOutlineWidth());
        font.addProperty("glow", f.isGlow());
        font.addProperty("glow_color", f.getGlowColor());
        font.addProperty("glow_radius", f.getGlowRadius());
        font.addProperty("shadow", f.isShadow());
        // old_glow is written only when set, so the key is absent in the common case.
        if (f.isOldGlow()) {
            font.addProperty("old_glow", true);
        }
        // Oversample is compared with a 0.0001 tolerance, so a value equal to DEFAULT_OVERSAMPLE,
        // or within float noise of it, adds no key.
        if (Math.abs(f.getOversample() - FontConfig.DEFAULT_OVERSAMPLE) > 0.0001F) {
            font.addProperty("oversample", f.getOversample());
        }
        if (!f.getFallbackExternal().isEmpty()) {
            JsonArray fb = new JsonArray();
            for (String path : f.getFallbackExternal()) {
                fb.add(path);
            }
            font.add("fallback_external", fb);
        }
        // Shifts within 0.0001 of zero count as unset and are omitted.
        if (Math.abs(f.getShiftX()) > 0.0001F) {
            font.addProperty("shift_x", f.getShiftX());
        }
        if (Math.abs(f.getShiftY()) > 0.0001F) {
            font.addProperty("shift_y", f.getShiftY());
        }
        o.add("font", font);

        LayoutConfig l = style.getLayout();
        JsonObject layout = new JsonObject();
        // Layout fields are always written, with no default check.
        layout.addProperty("mode", l.getMode().name().toLowerCase(Locale.ROOT));
        layout.addProperty("anchor", l.getAnchor().name().toLowerCase(Locale.ROOT));
        layout.addProperty("offset_x", l.getOffsetX());
        layout.addProperty("offset_y", l.getOffsetY());
        layout.addProperty("line_spacing", l.getLineSpacing());
        layout.addProperty("char_spacing", l.getCharSpacing());
        o.add("layout", layout);

        if (!style.getAnimationRef().isEmpty()) {
            o.addProperty("animation_ref", style.getAnimationRef());
        }
        if (!style.getDecorateRef().isEmpty()) {
            o.addProperty("decorate_ref", style.getDecorateRef());
        }
        if (!style.getScreenBind().isEmpty()) {
            JsonArray screens = new JsonArray();
            for (String screenId : style.getScreenBind()) {
                screens.add(screenId);
            }
            o.add("screen_bind", screens);
        }
        if (!style.getFontFx().isEmpty()) {
            o.addProperty("font_fx", style.getFontFx());
        }
        if (!style.getExtendsStyle().isEmpty()) {
            o.addProperty("extends", style.getExtendsStyle());
        }
        // A per-line duration of 0 is left out of the file.
        if (style.getPerLineDuration() != 0) {
            o.addProperty("per_line_duration", style.getPerLineDuration());
        }
        if (!style.getLanguage().isEmpty()) {
            o.addProperty("language", style.getLanguage());
        }
        if (!style.getColorTags().isEmpty()) {
            JsonObject tags = new JsonObject();
            for (Map.Entry<String, Integer> e : style.getColorTags().entrySet()) {
                // Colors are written as eight uppercase hex digits of the int's two's complement,
                // so alpha is kept: -65536 becomes "#FFFF0000".
                tags.addProperty(e.getKey(), String.format("#%08X", e.getValue()));
            }
            o.add("color_tags", tags);
        }
        if (!style.getCustomParams().isEmpty()) {
            JsonObject custom = new JsonObject();
            for (Map.Entry<String, Object> e : style.getCustomParams().entrySet()) {
                // Custom values share AnimationPresetLoader's conversion, so numbers come out as
                // doubles here too.
                custom.add(e.getKey(), AnimationPresetLoader.plainToJson(e.getValue()));
            }
            o.add("custom", custom);
        }
        if (style.getCredits() != null) {
            CreditsConfig c = style.getCredits();
            JsonObject credits = new JsonObject();
            credits.addProperty("scroll_speed", c.getScrollSpeed());
            credits.addProperty("line_spacing", c.getLineSpacing());
            credits.addProperty("group_spacing", c.getGroupSpacing());
            credits.addProperty("padding_top", c.getPaddingTop());
            credits.addProperty("padding_bottom", c.getPaddingBottom());
            credits.addProperty("end_behavior", c.getEndBehavior().name().toLowerCase(Locale.ROOT));
            // Scale is written only when it differs from 1 by more than 1e-6.
            if (Math.abs(c.getScale() - 1.0) > 1e-6) {
                credits.addProperty("scale", c.getScale());
            }
            if (c.isTitleDecorEnabled()) {
                JsonObject decor = new JsonObject();
                decor.addProperty("enabled", true);
                // Title decor is written only when enabled. Inside it, char, count and gap appear
                // only when they differ from "-", 10 and a single space, so with all three at
                // those values the block is just {"enabled": true}.
                if (!"-".equals(c.getTitleDecorChar())) {
                    decor.addProperty("char", c.getTitleDecorChar());
                }
                if (c.getTitleDecorCount() != 10) {
                    decor.addProperty("count", c.getTitleDecorCount());
                }
                if (!" ".equals(c.getTitleDecorGap())) {
                    decor.addProperty("gap", c.getTitleDecorGap());
                }
                credits.add("title_decor", decor);
            }
            // The clip rectangle is written only when clipping is enabled, and then always with
            // all four of x, y, w and h.
            if (c.isClipEnabled()) {
                JsonObject clip = new JsonObject();
                clip.addProperty("x", c.getClipX());
                clip.addProperty("y", c.getClipY());
                clip.addProperty("w", c.getClipW());
                clip.addProperty("h", c.getClipH());
                credits.add("clip", clip);
            }
            o.add("credits", credits);
        }
        return o;
    }

    private static String safeName(String id) {
        // Trims, then replaces each character outside ASCII letters, digits, underscore, dot and
        // hyphen with an underscore; for example, " My Style/2 " becomes "My_Style_2".
        return id.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
