package syvinor.cinematic_subtitles.config;

import java.util.Locale;

import syvinor.cinematic_subtitles.text.LegacyFormat;

/**
 * The auto-playing idle effect of a subtitle line.
 *
 * <p>It is a bundled preset: a {@link Preset}, a free-form {@code params} map,
 * and an optional {@code color}. Each preset reads different params; unknown
 * keys are ignored and omitted ones keep the defaults below.</p>
 *
 * <ul>
 *   <li>{@link Preset#SHAKE} - a continuous wobble.
 *       {@code amplitude_x}, {@code amplitude_y}, {@code speed}.</li>
 *   <li>{@link Preset#BLINK} - the line fades out and back in.
 *       {@code min_alpha}, {@code period} (milliseconds per cycle).</li>
 *   <li>{@link Preset#SHIMMER} - a lit band sweeps along the text.
 *       {@code speed_tick} (characters per tick), {@code band_width}
 *       (characters), {@code gap} (characters between passes), {@code color}.</li>
 * </ul>
 *
 * <p>{@link Preset#NONE} means off.</p>
 */
public class IdleAnimationConfig {

    /** A bundled idle effect. */
    public enum Preset {
        NONE,
        SHAKE,
        BLINK,
        SHIMMER;

        /**
         * A null input returns the fallback, but an empty or whitespace-only string means NONE;
         * only unrecognised words fall back.
         */
        public static Preset from(String raw, Preset fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "none", "off", "" -> NONE;
                case "shake", "jitter", "tremble" -> SHAKE;
                case "blink", "flash", "pulse" -> BLINK;
                case "shimmer", "shine", "glare", "sweep" -> SHIMMER;
                default -> fallback;
            };
        }
    }

    /** Which effect to run; {@link Preset#NONE} disables the idle animation. */
    private Preset preset = Preset.NONE;

    /** {@link Preset#SHAKE} horizontal / vertical amplitude. */
    private float amplitudeX = 2.0f;
    private float amplitudeY = 2.0f;
    /** {@link Preset#SHAKE} frequency. */
    private float speed = 6.0f;
    /** {@link Preset#BLINK} full fade-out-and-back cycle length, in milliseconds. */
    private int period = 1200;
    /** {@link Preset#BLINK} lowest alpha reached during a cycle. */
    private float minAlpha = 0.25f;
    /** {@link Preset#SHIMMER} band size, in characters. */
    private int bandWidth = 3;
    /** {@link Preset#SHIMMER} lit-band tint. */
    private String color = "#FFFFFF";

    /** {@link Preset#SHIMMER} rest between one pass and the next, in characters. */
    private int gap = 8;

    /** {@link Preset#SHIMMER} travel speed, in characters per tick. */
    private float speedTick = 0.25f;

    /**
     * Applies a {@code params} map entry. Unknown keys are ignored.
     */
    public IdleAnimationConfig withParam(String key, double value) {
        if (key == null) {
            return this;
        }
        // Keys are trimmed and lower-cased with the root locale. "speed" sets the shake frequency,
        // not the shimmer travel speed, which needs "speed_tick"; "interval" sets the shimmer gap
        // while "interval_ms" sets the blink period.
        switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "amplitude_x", "amp_x", "ax", "x", "shake_x" -> amplitudeX = (float) value;
            case "amplitude_y", "amp_y", "ay", "y", "shake_y" -> amplitudeY = (float) value;
            case "speed", "shake_speed", "frequency", "freq" -> speed = (float) value;
            // Integer params truncate toward zero, so 1200.9 becomes 1200 and 2.7 becomes 2.
            case "period", "blink_time", "blink_period", "duration", "interval_ms" -> period = (int) value;
            case "min_alpha", "min", "minimum_alpha", "floor", "opacity_min" -> minAlpha = (float) value;
            case "band_width", "width", "band", "char_width", "band_chars" -> bandWidth = (int) value;
            case "gap", "interval", "shimmer_gap", "gap_chars", "space" -> gap = (int) value;
            case "speed_tick", "tick_speed", "shimmer_speed", "chars_per_tick" -> speedTick = (float) value;
            default -> { /* unknown param - ignore, keep the default */ }
        }
        return this;
    }

    /** Sets the bundled preset's color from a string, e.g. {@code "#FFFFFF"}; blank is ignored. */
    public IdleAnimationConfig withColor(String raw) {
        // The string is kept as given, untrimmed and unparsed; it is parsed only in getColorArgb,
        // on every call.
        if (raw != null && !raw.isBlank()) {
            color = raw;
        }
        return this;
    }

    /** The preset's tint as ARGB. */
    public int getColorArgb() {
        return FontConfig.normalizeArgb(FontConfig.parseColor(color));
    }

    /**
     * Parses a legacy section colour ({@code §c}) or any colour
     * {@link FontConfig#parseColor} accepts into ARGB. Blank input gives
     * {@code -1}.
     */
    public static int parseAnyColor(String raw) {
        // Read as ARGB, -1 is 0xFFFFFFFF, the same value as opaque white.
        if (raw == null || raw.isBlank()) {
            return -1;
        }
        String s = raw.trim();
        // Legacy section colour: § followed by a colour code digit / letter.
        if (s.length() >= 2 && s.charAt(0) == '§') {
            int legacy = LegacyFormat.colorOf(s.charAt(1));
            if (legacy != -1) {
                return legacy;
            }
        }
        return FontConfig.normalizeArgb(FontConfig.parseColor(s));
    }

    /** Whether this animation should run at all. */
    public boolean isEnabled() {
        return preset != Preset.NONE;
    }

    public Preset getPreset() { return preset; }
    public void setPreset(Preset preset) { this.preset = preset == null ? Preset.NONE : preset; }
    /**
     * Unknown or null text gives NONE rather than keeping the current preset.
     */
    public void setPreset(String raw) { this.preset = Preset.from(raw, Preset.NONE); }

    public float getAmplitudeX() { return amplitudeX; }
    public void setAmplitudeX(float amplitudeX) { this.amplitudeX = amplitudeX; }

    public float getAmplitudeY() { return amplitudeY; }
    public void setAmplitudeY(float amplitudeY) { this.amplitudeY = amplitudeY; }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    public int getPeriod() { return period; }
    public void setPeriod(int period) { this.period = period; }

    public float getMinAlpha() { return minAlpha; }
    public void setMinAlpha(float minAlpha) { this.minAlpha = minAlpha; }

    public int getBandWidth() { return bandWidth; }
    public void setBandWidth(int bandWidth) { this.bandWidth = bandWidth; }

    public String getColor() { return color; }
    /**
     * Only null falls back to white here; a blank string is stored, while withColor ignores
     * blanks.
     */
    public void setColor(String color) { this.color = color == null ? "#FFFFFF" : color; }

    public int getGap() { return gap; }
    public void setGap(int gap) { this.gap = gap; }

    public float getSpeedTick() { return speedTick; }
    public void setSpeedTick(float speedTick) { this.speedTick = speedTick; }
}
