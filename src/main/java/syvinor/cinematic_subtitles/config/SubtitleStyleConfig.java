/*
 * Holds one type rule's style, animation and behaviour settings: font, layout, entry, exit and
 * idle animations, optional keyframes, particles, glow and credits, plus color tags and string
 * references to presets. The reference setters turn null into "" and trim the value, so those
 * fields are never null. The screen-bind and color-tag collections are only changed through
 * setters that copy or filter their input, and their getters return read-only views. copy()
 * duplicates the collections but shares every nested config object with the original.
 */
package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Type rule: style/animation defaults for one subtitle type.
 */
public class SubtitleStyleConfig {
    /** Type name of this rule. */
    private String type;
    /**
     * Keys added through registerColorTag are normalized by ColorTagRegistry.normalize;
     * setColorTags stores keys exactly as given.
     */
    private Map<String, Integer> colorTags = new LinkedHashMap<>();
    private FontConfig font = new FontConfig();
    private LayoutConfig layout = new LayoutConfig();
    /**
     * Each instance builds its own animation objects, but copy() passes them on by reference, so a
     * preset or duration changed on a copy also changes the original.
     */
    private AnimationConfig entryAnimation = new AnimationConfig("fade_in", 500);
    private AnimationConfig exitAnimation = new AnimationConfig("fade_out", 500);
    private IdleAnimationConfig idleAnimation = new IdleAnimationConfig();
    /**
     * These three stay null until set, so callers must null-check them.
     */
    private KeyframeTrack keyframes;
    private ParticleConfig particles;
    private GlowConfig glowEffect;

    /** Default per-line display duration; 0 when unset. */
    private int perLineDuration = 0;
    /** Language id, "" = unspecified. */
    private String language = "";
    /** What to do with the current line when it is interrupted. */
    private InterruptMode interruptMode = InterruptMode.FADE_OUT;
    /** Credits sub-config (also implied by {@code type = credits}). */
    private CreditsConfig credits;
    /** Animation preset id. */
    private String animationRef = "";
    /** Decoration preset id. */
    private String decorateRef = "";
    /** UI screen ids this rule is bound to. */
    private List<String> screenBind = new ArrayList<>();
    /** Font-fx id of this rule. */
    private String fontFx = "";
    /** Id of another SubtitleStyleConfig to inherit from ("" = none). */
    private String extendsStyle = "";
    /** Custom extension parameters. */
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    /** How the current line reacts to an interruption ({@code interrupt_mode}). */
    public enum InterruptMode {
        FADE_OUT,
        IMMEDIATE_CLEAR,
        FREEZE;

        /**
         * Matching trims and lowercases with Locale.ROOT, so " Immediate " gives IMMEDIATE_CLEAR;
         * null or unknown text returns the fallback, which may itself be null.
         */
        public static InterruptMode from(String raw, InterruptMode fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "fade_out", "fade" -> FADE_OUT;
                case "immediate_clear", "immediate", "clear" -> IMMEDIATE_CLEAR;
                case "freeze" -> FREEZE;
                default -> fallback;
            };
        }
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public FontConfig getFont() { return font; }
    public void setFont(FontConfig font) { this.font = font; }
    public LayoutConfig getLayout() { return layout; }
    public void setLayout(LayoutConfig layout) { this.layout = layout; }
    public AnimationConfig getEntryAnimation() { return entryAnimation; }
    public void setEntryAnimation(AnimationConfig entryAnimation) { this.entryAnimation = entryAnimation; }
    public AnimationConfig getExitAnimation() { return exitAnimation; }
    public void setExitAnimation(AnimationConfig exitAnimation) { this.exitAnimation = exitAnimation; }
    public IdleAnimationConfig getIdleAnimation() { return idleAnimation; }
    public void setIdleAnimation(IdleAnimationConfig idleAnimation) { this.idleAnimation = idleAnimation; }
    public KeyframeTrack getKeyframes() { return keyframes; }
    public void setKeyframes(KeyframeTrack keyframes) { this.keyframes = keyframes; }
    public ParticleConfig getParticles() { return particles; }
    public void setParticles(ParticleConfig particles) { this.particles = particles; }
    public GlowConfig getGlowEffect() { return glowEffect; }
    public void setGlowEffect(GlowConfig glowEffect) { this.glowEffect = glowEffect; }

    public int getPerLineDuration() { return perLineDuration; }
    public void setPerLineDuration(int perLineDuration) { this.perLineDuration = perLineDuration; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public InterruptMode getInterruptMode() { return interruptMode; }
    public void setInterruptMode(InterruptMode interruptMode) { this.interruptMode = interruptMode; }
    public CreditsConfig getCredits() { return credits; }
    public void setCredits(CreditsConfig credits) { this.credits = credits; }
    /**
     * True for a type of "Credits" even when getCredits() is null, so callers that read the
     * sub-config still need a null check.
     */
    public boolean isCredits() { return credits != null || "credits".equalsIgnoreCase(type); }
    public String getAnimationRef() { return animationRef; }
    public void setAnimationRef(String animationRef) {
        // An empty string therefore means "no preset", never null.
        this.animationRef = animationRef == null ? "" : animationRef.trim();
    }
    public String getDecorateRef() { return decorateRef; }
    public void setDecorateRef(String decorateRef) { this.decorateRef = decorateRef == null ? "" : decorateRef.trim(); }
    /**
     * The view wraps the current list: it shows later addScreenBind calls, but after setScreenBind
     * swaps in a new list, an older view keeps showing the old one.
     */
    public List<String> getScreenBind() { return Collections.unmodifiableList(screenBind); }
    /**
     * Null and blank ids are dropped and the rest trimmed, but duplicates are kept: [" hud ", "",
     * "hud"] becomes ["hud", "hud"].
     */
    public void setScreenBind(List<String> screenBind) {
        this.screenBind = new ArrayList<>();
        if (screenBind != null) {
            for (String id : screenBind) {
                if (id != null && !id.isBlank()) this.screenBind.add(id.trim());
            }
        }
    }
    public void addScreenBind(String screenId) {
        // The duplicate check compares the trimmed id and is case-sensitive, so "HUD" is added
        // next to "hud".
        if (screenId != null && !screenId.isBlank() && !this.screenBind.contains(screenId.trim())) {
            this.screenBind.add(screenId.trim());
        }
    }
    public String getFontFx() { return fontFx; }
    public void setFontFx(String fontFx) { this.fontFx = fontFx == null ? "" : fontFx.trim(); }
    public String getExtendsStyle() { return extendsStyle; }
    public void setExtendsStyle(String extendsStyle) {
        this.extendsStyle = extendsStyle == null ? "" : extendsStyle.trim();
    }
    /**
     * Returns the live map, so callers can change this rule's parameters directly; null values are
     * allowed, null or blank keys are ignored.
     */
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParam(String key, Object value) {
        if (key != null && !key.isBlank()) customParams.put(key, value);
    }

    /** Copy; nested configs are shared, collections are copied. */
    public SubtitleStyleConfig copy() {
        SubtitleStyleConfig c = new SubtitleStyleConfig();
        c.type = type;
        // The collections are copied so that edits to the copy's tags, binds or parameters leave
        // the original alone; putAll is used because customParams is final.
        c.colorTags = new LinkedHashMap<>(colorTags);
        c.font = font;            c.layout = layout;
        c.entryAnimation = entryAnimation; c.exitAnimation = exitAnimation;
        c.idleAnimation = idleAnimation;   c.keyframes = keyframes;
        c.particles = particles;  c.glowEffect = glowEffect;
        c.perLineDuration = perLineDuration; c.language = language;
        c.interruptMode = interruptMode; c.credits = credits;
        c.animationRef = animationRef; c.decorateRef = decorateRef;
        c.screenBind = new ArrayList<>(screenBind);
        c.fontFx = fontFx; c.extendsStyle = extendsStyle;
        c.customParams.putAll(customParams);
        return c;
    }

    /** Color tag table of this rule. */
    public Map<String, Integer> getColorTags() {
        // A read-only view of the current map; setColorTags replaces the map, so a view taken
        // earlier stops following it.
        return Collections.unmodifiableMap(colorTags);
    }

    public void setColorTags(Map<String, Integer> colorTags) {
        this.colorTags = colorTags == null ? new LinkedHashMap<>() : new LinkedHashMap<>(colorTags);
    }

    public void registerColorTag(String name, String color) {
        String key = ColorTagRegistry.normalize(name);
        // Names that normalize to "" are skipped; the color is stored as the int that
        // FontConfig.parseColor returns.
        if (!key.isEmpty()) colorTags.put(key, FontConfig.parseColor(color));
    }
}
