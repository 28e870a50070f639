/*
 * Holds the settings for one animation phase: a preset name, a duration and a map of named numeric
 * parameters that callers read through a default, with copy() giving each holder its own parameter
 * map.
 */
package syvinor.cinematic_subtitles.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One animation phase: a preset name, a duration and an open bag of
 * numeric {@code params} interpreted per preset.
 */
public class AnimationConfig {
    private String preset = "fade_in";
    private int duration = 500;
    private final Map<String, Double> params = new LinkedHashMap<>();

    public AnimationConfig() {
    }

    public AnimationConfig(String preset, int duration) {
        this.preset = preset;
        this.duration = duration;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only this setter clamps, so -20 is stored as 0; the two-argument constructor stores the
     * value unchanged.
     */
    public void setDuration(int duration) {
        this.duration = Math.max(0, duration);
    }

    /**
     * This is the live map, so writes through it change this config.
     */
    public Map<String, Double> getParams() {
        return params;
    }

    /** Reads one open parameter with a fallback. */
    public double param(String key, double fallback) {
        Double value = params.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Replaces any earlier value for the key and returns this, so calls can be chained.
     */
    public AnimationConfig withParam(String key, double value) {
        params.put(key, value);
        return this;
    }

    /**
     * The copy has its own map, so a later withParam on either object leaves the other unchanged.
     */
    public AnimationConfig copy() {
        AnimationConfig copy = new AnimationConfig(preset, duration);
        copy.params.putAll(params);
        return copy;
    }
}
