/*
 * Holds one immutable subtitle line: a time range in seconds, its text, and optional per-line
 * overrides for type, animation, screen binding, font effect, visual-only flag and absolute
 * position. The full constructor normalizes these overrides, turning blank strings and empty
 * screen lists into null. Every shorter constructor and every with-method goes through that
 * constructor, so each copy is normalized the same way.
 */
package syvinor.cinematic_subtitles.subtitle;

import java.util.ArrayList;
import java.util.List;

public class SubtitleEntry {

    /**
     * Start and end are not checked against each other. For a reversed range such as 5.0 to 3.0,
     * getDuration returns 0 and isVisibleAt matches no time.
     */
    private final double start;
    private final double end;
    private final SubtitleText text;
    /** 타입 override; 없으면 기본 Type. */
    private final String typeOverride;
    /** 애니메이션 override; null 이면 타입 기본 애니. */
    private final String animationOverride;
    /** 화면 바인딩 override; null 이면 타입 기본 바인딩. */
    private final List<String> screenBind;
    /** 이 줄에만 적용하는 FontFX id. null = 타입/씬 기본. */
    private final String fontFxOverride;
    /** 인라인 FX 전용 visual-only 줄. */
    private final boolean fxOnly;
    /** 절대 화면 좌표 override (길이 2, 없으면 null). */
    private final int[] pos;

    /**
     * Each shorter constructor fills the missing overrides with null and forwards until the full
     * constructor runs with fxOnly false and no position.
     */
    public SubtitleEntry(double start, double end, String text) {
        this(start, end, SubtitleText.literal(text), null, null, null, null);
    }

    public SubtitleEntry(double start, double end, SubtitleText text, String typeOverride) {
        this(start, end, text, typeOverride, null, null, null);
    }

    public SubtitleEntry(double start, double end, SubtitleText text, String typeOverride, String animationOverride) {
        this(start, end, text, typeOverride, animationOverride, null, null);
    }

    public SubtitleEntry(double start, double end, SubtitleText text, String typeOverride,
                         String animationOverride, List<String> screenBind, String fontFxOverride) {
        this(start, end, text, typeOverride, animationOverride, screenBind, fontFxOverride, false, null);
    }

    public SubtitleEntry(double start, double end, SubtitleText text, String typeOverride,
                         String animationOverride, List<String> screenBind, String fontFxOverride,
                         boolean fxOnly, int[] pos) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.typeOverride = typeOverride;
        // Null or blank becomes null, so callers only test for null to fall back to the type
        // default; other values are trimmed, so " fade " is stored as "fade". The type override,
        // by contrast, is stored exactly as given.
        this.animationOverride = animationOverride == null || animationOverride.isBlank()
            ? null : animationOverride.trim();
        this.screenBind = normalizeScreens(screenBind);
        this.fontFxOverride = fontFxOverride == null || fontFxOverride.isBlank()
            ? null : fontFxOverride.trim();
        this.fxOnly = fxOnly;
        // A position is kept only when it has exactly two values, so {10, 20, 30} becomes null. It
        // is copied into a new array, so later writes to the caller's array do not change this
        // entry.
        this.pos = pos == null || pos.length != 2 ? null : new int[] { pos[0], pos[1] };
    }

    /**
     * Drops null and blank ids, trims the rest and keeps the first occurrence in input order, so
     * ["a", " a ", "", "b"] becomes ["a", "b"]. The duplicate check is case-sensitive, so "A" and
     * "a" both stay. If nothing is left, the result is null.
     */
    private static List<String> normalizeScreens(List<String> screens) {
        if (screens == null || screens.isEmpty()) return null;
        List<String> normalized = new ArrayList<>();
        for (String s : screens) {
            if (s != null && !s.isBlank() && !normalized.contains(s.trim())) {
                normalized.add(s.trim());
            }
        }
        return normalized.isEmpty() ? null : List.copyOf(normalized);
    }

    public double getStart() { return start; }
    public double getEnd() { return end; }
    public SubtitleText getText() { return text; }
    public String getTypeOverride() { return typeOverride; }
    public String getAnimationOverride() { return animationOverride; }
    public List<String> getScreenBind() { return screenBind; }
    public String getFontFxOverride() { return fontFxOverride; }
    public boolean isFxOnly() { return fxOnly; }
    /** 절대좌표 override — 없으면 null. */
    public int[] getPos() { return pos; }

    /** end - start (초, 음수면 0). */
    public double getDuration() { return Math.max(0d, end - start); }

    /**
     * Both ends are inclusive, so an entry from 1.0 to 3.0 is visible at exactly 3.0.
     */
    public boolean isVisibleAt(double time) {
        return time >= start && time <= end;
    }

    /** 타입 override 만 바꾼 사본. */
    public SubtitleEntry withTypeOverride(String type) {
        // Values that are already normalized pass through the constructor unchanged, and only the
        // replaced argument is normalized as if it were new.
        return new SubtitleEntry(start, end, text, type, animationOverride, screenBind, fontFxOverride, fxOnly, pos);
    }

    /** 애니메이션 override 만 바꾼 사본. */
    public SubtitleEntry withAnimationOverride(String animation) {
        return new SubtitleEntry(start, end, text, typeOverride, animation, screenBind, fontFxOverride, fxOnly, pos);
    }

    /** 화면 바인딩만 바꾼 사본. */
    public SubtitleEntry withScreenBind(List<String> screens) {
        // An empty list, or one holding only blank ids, clears the binding to null.
        return new SubtitleEntry(start, end, text, typeOverride, animationOverride, screens, fontFxOverride, fxOnly, pos);
    }

    /** 줄별 FontFX id 만 바꾼 사본. */
    public SubtitleEntry withFontFx(String fxId) {
        return new SubtitleEntry(start, end, text, typeOverride, animationOverride, screenBind, fxId, fxOnly, pos);
    }

    /** visual-only 플래그와 좌표 override 를 바꾼 사본. */
    public SubtitleEntry withFxPresentation(boolean fxOnly, int[] pos) {
        return new SubtitleEntry(start, end, text, typeOverride, animationOverride, screenBind, fontFxOverride, fxOnly, pos);
    }

    /** start/end 만 다시 쓴 사본. */
    public SubtitleEntry withRange(double newStart, double newEnd) {
        // Every override is carried over, and the new range is not checked for order.
        return new SubtitleEntry(newStart, newEnd, text, typeOverride, animationOverride, screenBind, fontFxOverride, fxOnly, pos);
    }
}
