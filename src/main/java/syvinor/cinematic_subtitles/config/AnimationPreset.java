/*
 * Bundles an entry, exit and idle animation with free-form custom parameters under a trimmed id.
 * The three boolean flags record which sections were set explicitly, and both overlay and applyTo
 * carry over only those sections. The usual order is to resolve the base named by extendsPreset,
 * call overlay on it, then call applyTo to write the result onto a style. Copies are deep for the
 * three sections, so a merged preset or styled result does not share mutable section objects with
 * its inputs.
 */
package syvinor.cinematic_subtitles.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named animation bundle: entry + exit + idle phases and open
 * custom parameters.
 * <p>
 * {@code extends} names another preset by id; {@link #overlay} takes that base and
 * overrides only the sections this preset has set.
 */
public class AnimationPreset {
    private String id = "";
    private String extendsPreset = "";
    private AnimationConfig entry = new AnimationConfig("fade_in", 500);
    private AnimationConfig exit = new AnimationConfig("fade_out", 500);
    private IdleAnimationConfig idle = new IdleAnimationConfig();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String source = "inline";
    /**
     * These flags turn true only through the matching setter (a null argument counts as set and
     * stores defaults), and copy() carries them over; the default sections built here leave them
     * false.
     */
    private boolean entrySet = false;
    private boolean exitSet = false;
    private boolean idleSet = false;

    public AnimationPreset() {
    }

    public AnimationPreset(String id) {
        this.id = id == null ? "" : id.trim();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? "" : id.trim();
    }

    public String getExtendsPreset() {
        return extendsPreset;
    }

    public void setExtendsPreset(String extendsPreset) {
        this.extendsPreset = extendsPreset == null ? "" : extendsPreset.trim();
    }

    public AnimationConfig getEntry() {
        return entry;
    }

    public void setEntry(AnimationConfig entry) {
        this.entry = entry == null ? new AnimationConfig() : entry;
        this.entrySet = true;
    }

    public boolean isEntrySet() {
        return entrySet;
    }

    public AnimationConfig getExit() {
        return exit;
    }

    public void setExit(AnimationConfig exit) {
        this.exit = exit == null ? new AnimationConfig() : exit;
        this.exitSet = true;
    }

    public boolean isExitSet() {
        return exitSet;
    }

    public IdleAnimationConfig getIdle() {
        return idle;
    }

    public void setIdle(IdleAnimationConfig idle) {
        this.idle = idle == null ? new IdleAnimationConfig() : idle;
        this.idleSet = true;
    }

    public boolean isIdleSet() {
        return idleSet;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * A null or blank key is silently ignored, while a null value is stored.
     */
    public void setCustomParam(String key, Object value) {
        if (key != null && !key.isBlank()) {
            customParams.put(key, value);
        }
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source == null ? "inline" : source;
    }

    /**
     * Each section gets a fresh object; custom parameter values are shared by reference because
     * the map only copies entries.
     */
    public AnimationPreset copy() {
        AnimationPreset c = new AnimationPreset(id);
        c.extendsPreset = extendsPreset;
        c.entry = entry.copy();
        c.exit = exit.copy();
        c.idle = copyIdle(idle);
        c.customParams.putAll(customParams);
        c.source = source;
        c.entrySet = entrySet;
        c.exitSet = exitSet;
        c.idleSet = idleSet;
        return c;
    }

    /**
     * Returns a new preset that is {@code base} with this preset's written
     * sections merged on top.
     */
    public AnimationPreset overlay(AnimationPreset base) {
        // With no base, the merge starts from default sections with all flags false; with a base,
        // the output keeps the base's extendsPreset from the copy.
        AnimationPreset out = base == null ? new AnimationPreset(id) : base.copy();
        out.id = this.id;
        if (entrySet) {
            // Entry params are merged only when both sides set an entry with the same preset name,
            // ignoring case. For example, base "fade_in" {a=1,b=2} with a child "FADE_IN" {b=5} at
            // 300 gives preset "FADE_IN", params {a=1,b=5}, duration 300.
            if (base != null && base.entrySet && samePreset(base.entry, entry)) {
                AnimationConfig merged = base.entry.copy();
                for (Map.Entry<String, Double> e : entry.getParams().entrySet()) {
                    merged.withParam(e.getKey(), e.getValue());
                }
                merged.setDuration(entry.getDuration());
                merged.setPreset(entry.getPreset());
                out.entry = merged;
            } else {
                out.entry = entry.copy();
            }
            out.entrySet = true;
        }
        // Exit and idle are replaced whole, never merged per parameter.
        if (exitSet) {
            out.exit = exit.copy();
            out.exitSet = true;
        }
        if (idleSet) {
            out.idle = copyIdle(idle);
            out.idleSet = true;
        }
        // Child custom params override the parent's per key.
        Map<String, Object> merged = new LinkedHashMap<>();
        // Base keys keep their first-seen order, and the child's keys overwrite values in place or
        // are appended after them.
        if (base != null) {
            merged.putAll(base.customParams);
        }
        merged.putAll(customParams);
        out.customParams.clear();
        out.customParams.putAll(merged);
        // The source defaults to "inline", so the child's source wins unless it was set to a blank
        // string.
        if (source != null && !source.isBlank()) {
            out.source = source;
        }
        return out;
    }

    /**
     * Null configs or null preset names count as different, which leads to a plain copy instead of
     * a merge.
     */
    private static boolean samePreset(AnimationConfig a, AnimationConfig b) {
        return a != null && b != null && a.getPreset() != null && b.getPreset() != null
                && a.getPreset().equalsIgnoreCase(b.getPreset());
    }

    /** Applies this preset's sections (only those written) onto a style clone. */
    public SubtitleStyleConfig applyTo(SubtitleStyleConfig style) {
        // Changes go onto style.copy(), or onto a new config when style is null, and each section
        // is copied first so later edits to this preset do not reach the result.
        SubtitleStyleConfig target = style == null ? new SubtitleStyleConfig() : style.copy();
        if (entrySet) {
            target.setEntryAnimation(entry.copy());
        }
        if (exitSet) {
            target.setExitAnimation(exit.copy());
        }
        if (idleSet) {
            target.setIdleAnimation(copyIdle(idle));
        }
        return target;
    }

    /**
     * Copies field by field through the setters, and a null source yields a default idle config.
     */
    private static IdleAnimationConfig copyIdle(IdleAnimationConfig src) {
        if (src == null) {
            return new IdleAnimationConfig();
        }
        IdleAnimationConfig c = new IdleAnimationConfig();
        c.setPreset(src.getPreset());
        c.setAmplitudeX(src.getAmplitudeX());
        c.setAmplitudeY(src.getAmplitudeY());
        c.setSpeed(src.getSpeed());
        c.setPeriod(src.getPeriod());
        c.setMinAlpha(src.getMinAlpha());
        c.setBandWidth(src.getBandWidth());
        c.setColor(src.getColor());
        c.setGap(src.getGap());
        c.setSpeedTick(src.getSpeedTick());
        return c;
    }
}
