/*
 * Holds decoration effects in one static map keyed by lower-cased id. registerBuiltins resets the
 * map to three code-defined effects, then register adds or replaces file entries. get resolves an
 * "extends" chain by repeated overlay and returns a copy. Nothing synchronises the map.
 */
package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 图案效果注册表：内置 3 例 + {@link #register} 聚合文件加载，{@link #get} 解析继承链（最多 8 层）。 */
public final class DecorationRegistry {

    /**
     * LinkedHashMap keeps first-insertion order, so ids lists builtins first, and replacing an
     * existing id keeps its original position.
     */
    private static final Map<String, DecorationEffect> REGISTRY = new LinkedHashMap<>();

    private DecorationRegistry() {
    }

    public static void register(DecorationEffect effect) {
        // A null effect or a null or blank id is ignored silently.
        if (effect == null || effect.getId() == null || effect.getId().isBlank()) {
            return;
        }
        REGISTRY.put(effect.getId().toLowerCase(), effect);
    }

    /** 获取单个图案效果；若带有 extends，则 {@link DecorationEffect#overlay} 后返回副本。 */
    public static DecorationEffect get(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Lookup trims and lower-cases the id, so " Spin_Runes " finds "spin_runes".
        DecorationEffect raw = REGISTRY.get(id.trim().toLowerCase());
        if (raw == null) {
            return null;
        }
        DecorationEffect resolved = raw;
        // At most 8 overlays are applied; the walk stops early when a base is missing or an effect
        // extends itself, which keeps a cycle from looping.
        for (int depth = 0; depth < 8 && !resolved.getExtends().isEmpty(); depth++) {
            DecorationEffect base = REGISTRY.get(resolved.getExtends().toLowerCase());
            if (base == null || base == resolved) {
                break;
            }
            resolved = resolved.overlay(base);
        }
        // Callers receive copy() of the resolved effect, not the stored object.
        return resolved.copy();
    }

    /** 列出所有图案效果 ID */
    public static List<String> ids() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTRY.keySet()));
    }

    public static boolean contains(String id) {
        return id != null && REGISTRY.containsKey(id.trim().toLowerCase());
    }

    public static void clear() {
        REGISTRY.clear();
    }

    public static void registerBuiltins() {
        // Clearing first means every earlier file registration is lost until files are loaded
        // again.
        REGISTRY.clear();
        register(spinRunes());
        register(floatSparkles());
        register(pulseHalo());
    }

    private static DecorationEffect spinRunes() {
        DecorationEffect d = new DecorationEffect();
        d.setId("spin_runes");
        d.setPath("textures/demo_badge.png");
        d.setSource(InlineImage.Source.RESOURCE);
        d.setWidth(20);
        d.setHeight(20);
        d.setAnchor(Anchor.CENTER_LEFT);
        d.setOffsetX(-18);
        d.setAmplitudeY(4);
        d.setSpeedY(0.7f);
        d.setAmplitudeDeg(360);
        d.setSpeedDeg(0.15f);
        d.setFront(true);
        d.setSourceLabel("builtin");
        return d;
    }

    private static DecorationEffect floatSparkles() {
        DecorationEffect d = new DecorationEffect();
        d.setId("float_sparkles");
        d.setPath("textures/demo_badge.gif");
        d.setSource(InlineImage.Source.RESOURCE);
        d.setWidth(16);
        d.setHeight(16);
        d.setFps(12);
        d.setAnchor(Anchor.CENTER_RIGHT);
        d.setOffsetX(18);
        d.setAmplitudeY(8);
        d.setSpeedY(0.9f);
        d.setAmplitudeScale(0.2f);
        d.setSpeedScale(0.6f);
        d.setAlpha(0.85f);
        d.setFront(false);
        d.setSourceLabel("builtin");
        return d;
    }

    private static DecorationEffect pulseHalo() {
        DecorationEffect d = new DecorationEffect();
        d.setId("pulse_halo");
        d.setPath("textures/demo_badge.png");
        d.setSource(InlineImage.Source.RESOURCE);
        d.setWidth(1);
        d.setHeight(1);
        // With relative size set, the width and height of 1 are passed on as relative values
        // rather than a 1x1 pixel size.
        d.setRelativeSize(true);
        d.setAnchor(Anchor.CENTER);
        d.setAmplitudeScale(0.12f);
        d.setSpeedScale(0.5f);
        d.setAlpha(0.35f);
        d.setFront(false);
        d.setSourceLabel("builtin");
        return d;
    }
}
