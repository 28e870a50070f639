package syvinor.cinematic_subtitles.config;

import java.util.Locale;

/**
 * 缓动函数：把线性进度 t∈[0,1] 变换为非线性进度。
 *
 * <p>缓动定义（t 已限制在 [0,1]）：
 * <ul>
 *   <li>{@link #LINEAR}：恒等，y = t。</li>
 *   <li>{@link #EASE_IN}：y = t²（慢进快出，二次方）。</li>
 *   <li>{@link #EASE_OUT}：y = 1 - (1-t)²（快进慢出，逆二次方）。</li>
 *   <li>{@link #EASE_IN_OUT}：前半段同 EASE_IN、后半段同 EASE_OUT，在 t=0.5 处 y=0.5 连续过渡。</li>
 *   <li>{@link #STEP}：阶跃——t&lt;1 取 0，t=1 取 1（无插值，到点瞬跳）。</li>
 * </ul>
 */
public enum Easing {
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT,
    STEP;

    /**
     * 把枚举字符串解析为 {@link Easing}；null/未知一律返回 {@code fallback}。
     */
    public static Easing from(String raw, Easing fallback) {
        if (raw == null) {
            return fallback;
        }
        switch (raw.trim().toLowerCase(Locale.ROOT)) {
            // An empty string maps to LINEAR. Only null or an unknown name falls back.
            case "linear", "" -> { return LINEAR; }
            case "ease_in", "in" -> { return EASE_IN; }
            case "ease_out", "out" -> { return EASE_OUT; }
            case "ease_in_out", "in_out", "ease", "smooth" -> { return EASE_IN_OUT; }
            case "step", "hold", "instant", "jump" -> { return STEP; }
            default -> { return fallback; }
        }
    }

    /**
     * 把线性进度 {@code t} 经本缓动变换为非线性进度。t 越界被钳位到 [0,1]。
     */
    public double apply(double t) {
        // Clamping makes t = 1.4 behave like 1. Example for EASE_IN_OUT: 0.25 → 0.125 and 0.75 →
        // 0.875, with both halves giving 0.5 at t = 0.5.
        double v = Math.max(0, Math.min(1, t));
        return switch (this) {
            case LINEAR -> v;
            case EASE_IN -> v * v;                                            // t²
            case EASE_OUT -> 1 - (1 - v) * (1 - v);                           // 1-(1-t)²
            case EASE_IN_OUT -> v < 0.5
                    ? 2 * v * v                                               // 前半段 t²
                    : 1 - 2 * (1 - v) * (1 - v);                              // 后半段 1-(1-t)²
            // STEP returns 1 only once t reaches 1, including inputs clamped down from above 1.
            case STEP -> v >= 1 ? 1 : 0;                                      // 阶跃
        };
    }
}
