/*
 * Holds the font settings for subtitle text and turns its colour strings into ARGB ints. Setters
 * for the oversample, path, fallback and shift fields normalise their input so those getters never
 * see null or NaN, while the other setters store values as given. parseColor and normalizeArgb are
 * static and also used by GlowConfig. copy produces an independent instance, including a separate
 * fallback list.
 */
package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 字体配置：来源决定怎么取字形，其余样式决定怎么画像素。 */
public class FontConfig {

    /**
     * Returned whenever a colour string is null, empty or unparseable.
     */
    public static final int OPAQUE_WHITE = 0xFFFFFFFF;

    private FontSource source = FontSource.GAME_NATIVE;
    private String path = "";
    private String fallbackBuiltin = "";
    private int size = 24;
    private String color = "#FFFFFF";
    private String outlineColor = "#000000";
    private int outlineWidth = 0;
    private boolean glow = false;
    private String glowColor = "#FFFFFF";
    private int glowRadius = 4;
    private boolean shadow = false;
    /** 是否启用旧式辉光渲染。 */
    private boolean oldGlow = false;

    /**
     * 上采样倍率 n，范围 [1, 4]，默认 2。
     */
    public static final float DEFAULT_OVERSAMPLE = 2f;
    public static final float MIN_OVERSAMPLE = 1f;
    public static final float MAX_OVERSAMPLE = 4f;
    /**
     * Kept within [1, 4] by setOversample.
     */
    private float oversample = DEFAULT_OVERSAMPLE;

    /**
     * 备用外部字体路径列表（去空白、跳过空项）。
     */
    private List<String> fallbackExternal = new ArrayList<>();

    /**
     * 渲染偏移量（像素），NaN 按 0 处理。
     */
    private float shiftX = 0f;
    /**
     * Both shifts are stored as 0 when NaN is given; other values, including infinities, are kept.
     */
    private float shiftY = 0f;

    /** NaN 或非正值回默认，其余钳到 [1,4]，保证不抛。 */
    public static float clampOversample(float value) {
        // NaN, 0 and -1 all give 2; 0.5 gives 1; 3 stays 3; 10 gives 4.
        if (Float.isNaN(value)) return DEFAULT_OVERSAMPLE;
        if (value < MIN_OVERSAMPLE) return value <= 0f ? DEFAULT_OVERSAMPLE : MIN_OVERSAMPLE;
        return Math.min(value, MAX_OVERSAMPLE);
    }

    public float getOversample() { return oversample; }

    public void setOversample(float oversample) { this.oversample = clampOversample(oversample); }

    /**
     * The list is returned as a read-only view; changes go through setFallbackExternal.
     */
    public List<String> getFallbackExternal() { return Collections.unmodifiableList(fallbackExternal); }

    public void setFallbackExternal(List<String> fallbackExternal) {
        // Builds a new list, so later changes to the caller's list have no effect; ["  a.ttf ",
        // "", null] becomes ["a.ttf"].
        this.fallbackExternal = new ArrayList<>();
        if (fallbackExternal != null) {
            for (String p : fallbackExternal) {
                if (p != null && !p.isBlank()) {
                    this.fallbackExternal.add(p.trim());
                }
            }
        }
    }

    public float getShiftX() { return shiftX; }

    public void setShiftX(float shiftX) { this.shiftX = Float.isNaN(shiftX) ? 0f : shiftX; }

    public float getShiftY() { return shiftY; }

    public void setShiftY(float shiftY) { this.shiftY = Float.isNaN(shiftY) ? 0f : shiftY; }

    public FontSource getSource() { return source; }

    public void setSource(FontSource source) { this.source = source; }

    public String getPath() { return path; }

    /**
     * null becomes an empty string, as it does for fallbackBuiltin.
     */
    public void setPath(String path) { this.path = path == null ? "" : path; }

    public String getFallbackBuiltin() { return fallbackBuiltin; }

    public void setFallbackBuiltin(String fallbackBuiltin) {
        this.fallbackBuiltin = fallbackBuiltin == null ? "" : fallbackBuiltin;
    }

    public int getSize() { return size; }

    public void setSize(int size) { this.size = size; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public String getOutlineColor() { return outlineColor; }

    public void setOutlineColor(String outlineColor) { this.outlineColor = outlineColor; }

    public int getOutlineWidth() { return outlineWidth; }

    public void setOutlineWidth(int outlineWidth) { this.outlineWidth = outlineWidth; }

    public boolean isGlow() { return glow; }

    public void setGlow(boolean glow) { this.glow = glow; }

    public String getGlowColor() { return glowColor; }

    public void setGlowColor(String glowColor) { this.glowColor = glowColor; }

    public int getGlowRadius() { return glowRadius; }

    public void setGlowRadius(int glowRadius) { this.glowRadius = glowRadius; }

    public boolean isShadow() { return shadow; }

    public void setShadow(boolean shadow) { this.shadow = shadow; }

    public boolean isOldGlow() { return oldGlow; }

    public void setOldGlow(boolean oldGlow) { this.oldGlow = oldGlow; }

    /** 文字色 ARGB；无 alpha 前缀的 6 位 hex（#FFFFFF）按不透明处理。 */
    public int getColorArgb() {
        // The colour string is parsed on every call; nothing is cached.
        return normalizeArgb(parseColor(this.color));
    }

    public int getOutlineColorArgb() {
        return normalizeArgb(parseColor(this.outlineColor));
    }

    public int getGlowColorArgb() {
        return normalizeArgb(parseColor(this.glowColor));
    }

    /** 解析颜色字符串；兼容 #RRGGBB / #RGB / #AARRGGBB / 0x… / 十进制；解析失败回落不透明白。 */
    public static int parseColor(String raw) {
        if (raw == null) {
            return OPAQUE_WHITE;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return OPAQUE_WHITE;
        }
        // Only input with "#" or "0x" is forced to hex; without a prefix, a digits-only string is
        // read as decimal, so "123456" is 0xFF01E240 while "#123456" is 0xFF123456.
        boolean hexLiteral = s.startsWith("#") || s.startsWith("0x") || s.startsWith("0X");
        String body = s;
        if (body.startsWith("#")) {
            body = body.substring(1);
        }
        if (body.startsWith("0x") || body.startsWith("0X")) {
            body = body.substring(2);
        }
        if (body.isEmpty()) {
            return OPAQUE_WHITE;
        }
        if (!hexLiteral && isDecimalInt(body)) {
            return fromDecimal(body);
        }
        try {
            // Three-digit short form: each digit times 17 gives its byte, so "#F80" becomes
            // 0xFFFF8800.
            if (body.length() == 3) {
                int r = Integer.parseInt(body.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(body.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(body.substring(2, 3), 16) * 17;
                return 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            // Parsed as long so that 8-digit values with a high alpha, such as "80FF0000", fit
            // before the cast to int; "#FF0000" parses to 0x00FF0000 and is then made opaque as
            // 0xFFFF0000.
            long value = Long.parseLong(body, 16);
            return normalizeArgb((int) value);
        } catch (NumberFormatException e) {
            return OPAQUE_WHITE;
        }
    }

    /** alpha 为 0（如 6 位 RGB）时补 0xFF 前缀按不透明处理；其余保持原 ARGB。 */
    public static int normalizeArgb(int raw) {
        // The long mask treats the int as unsigned, so a negative input such as 0x80FF0000 keeps
        // alpha 0x80.
        long unsigned = raw & 0xFFFFFFFFL;
        long rgb = unsigned & 0xFFFFFFL;
        long alpha = (unsigned >>> 24) & 0xFFL;
        // Alpha 0 always becomes 0xFF, so "#00FF0000" cannot express transparency and becomes
        // 0xFFFF0000.
        if (alpha == 0L) {
            return (int) (0xFF000000L | rgb);
        }
        return (int) unsigned;
    }

    private static boolean isDecimalInt(String s) {
        // One leading sign is allowed but must be followed by at least one digit, so "-" and "+"
        // alone are not decimal.
        int start = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        if (start >= s.length()) {
            return false;
        }
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static int fromDecimal(String s) {
        try {
            // "16711680" becomes 0x00FF0000 and then 0xFFFF0000; "-1" becomes 0xFFFFFFFF; a value
            // outside the long range falls back to white.
            return normalizeArgb((int) Long.parseLong(s));
        } catch (NumberFormatException e) {
            return OPAQUE_WHITE;
        }
    }

    public FontConfig copy() {
        FontConfig c = new FontConfig();
        c.source = this.source;
        c.path = this.path;
        c.fallbackBuiltin = this.fallbackBuiltin;
        c.size = this.size;
        c.color = this.color;
        c.outlineColor = this.outlineColor;
        c.outlineWidth = this.outlineWidth;
        c.glow = this.glow;
        c.glowColor = this.glowColor;
        c.glowRadius = this.glowRadius;
        c.shadow = this.shadow;
        c.oldGlow = this.oldGlow;
        c.oversample = this.oversample;
        // A new list, so editing the copy's fallbacks leaves this instance unchanged; all other
        // fields are primitives, strings or enum values.
        c.fallbackExternal = new ArrayList<>(this.fallbackExternal);
        c.shiftX = this.shiftX;
        c.shiftY = this.shiftY;
        return c;
    }
}
