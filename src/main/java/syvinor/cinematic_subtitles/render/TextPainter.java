package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.fontfx.FontEffect;
import syvinor.cinematic_subtitles.text.RichText;

/**
 * 텍스트 렌더 코어. 두 경로를 보유한다:
 * <ul>
 *   <li>{@link #draw} — 단일 스타일 문자열</li>
 *   <li>{@link #drawRich} — {@link RichText}의 혼합 색상/서식 텍스트. 본체 글자는 각 run 의 색으로,
 *       아웃라인/글로우는 스타일의 색으로 그린다.</li>
 * </ul>
 * glow 는 {@code glow} 토글이 켜지고 {@code glowRadius} 가 0 보다 클 때만 다중 드로우로 그린다
 * ({@link GlowLayers}, 또는 구형 8방향 링).
 */
public final class TextPainter {
    private TextPainter() {}

    /** 단일 스타일 텍스트 렌더. 반환값은 픽셀 폭. */
    public static float draw(GuiGraphics g, Style style, String text, float x, float y,
            float alpha, float glowMultiplier, float dissolve, int visibleChars) {
        String visible = clampText(text, visibleChars);
        if (visible.isEmpty()) return 0f;
        return drawRich(g, style, RichText.plain(visible, style.color), x, y, alpha, glowMultiplier, dissolve);
    }

    /** 글자 하나를 스타일 기본색으로 렌더한다. */
    public static float drawChar(GuiGraphics g, Style style, String ch, float x, float y,
            float alpha, float glowMultiplier, float dissolve) {
        return draw(g, style, ch, x, y, alpha, glowMultiplier, dissolve, Integer.MAX_VALUE);
    }

    /** {@link #drawChar}의 색 지정판 — 호출부가 넘긴 글자색으로 그린다. */
    public static float drawCharColored(GuiGraphics g, Style style, String ch, int argb,
            float x, float y, float alpha, float glowMultiplier, float dissolve) {
        return drawCharColored(g, style, ch, argb, 0, x, y, alpha, glowMultiplier, dissolve);
    }

    /** {@link #drawCharColored}의 flags 지정판 — 글자의 태그 서식 비트를 함께 넘긴다. */
    public static float drawCharColored(GuiGraphics g, Style style, String ch, int argb, int flags,
            float x, float y, float alpha, float glowMultiplier, float dissolve) {
        return drawRich(g, style, RichText.single(ch, argb, flags), x, y, alpha, glowMultiplier, dissolve);
    }

    /**
     * 단일선 리치 텍스트 렌더 — 반환값은 픽셀 폭.
     *
     * <p>{@code alpha} 는 각 run 색, 아웃라인 색, 글로우 색의 알파에 곱해진다.
     *
     * <p>아웃라인은 다수의 정수 오프셋 드로우로 합성되고, glow 는 링 다중-드로우
     * ({@link GlowLayers})로, 그림자는 vanilla 텍스트 드로우의 그림자 옵션으로 렌더된다.
     */
    public static float drawRich(GuiGraphics g, Style style, RichText rich,
            float x, float y, float alpha, float glowMultiplier, float dissolve) {
        // A null style or font, or an empty text, draws nothing and reports zero width.
        if (rich == null || rich.isEmpty() || style == null || style.font == null) return 0f;
        if (alpha <= 0.001f) return 0f;
        Font font = style.font;
        float spacing = style.charSpacing;
        // The width comes from measuring, not from the drawn cursor, and is scaled to pixels. For
        // example, a 40-unit string at pxScale 2 returns 80.
        float width = measureRich(font, rich, style.charSpacing) * style.pxScale;
        // Dissolve offsets are applied inside the scaled pose, so they are converted back to font
        // units. For example, dissolve 6 at pxScale 2 becomes 3 units, which shows as 6 px.
        float dissolveInFontUnits = dissolve / style.pxScale;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0f);
        pose.m_85841_(style.pxScale, style.pxScale, 1f);
        float cursor = 0f;
        List<RichText.Run> runs = rich.runs();
        for (int ri = 0; ri < runs.size(); ri++) {
            RichText.Run run = runs.get(ri);
            int color = applyAlpha(run.argb, alpha);
            // Glow, then outline, then body are drawn in that order for each run, so the body
            // glyphs land on top of their own halo.
            if (style.glow && style.glowRadius > 0) {
                if (style.oldGlow) {
                    // Old glow alpha is 0.18 × max(0.2, multiplier). With alpha 1 and multiplier
                    // 0, that is 0.036, so an opaque glow color gets alpha 9.
                    int glowColor = applyAlpha(style.glowColor,
                            alpha * 0.18f * Math.max(0.2f, glowMultiplier));
                    // Eight samples at 45° steps on a circle of 0.9 × glowRadius.
                    float radius = style.glowRadius * 0.9f;
                    int steps = 8;
                    for (int i = 0; i < steps; i++) {
                        double a = (Math.PI * 2.0 * i) / steps;
                        float dx = (float) (Math.cos(a) * radius);
                        float dy = (float) (Math.sin(a) * radius);
                        drawString(g, font, run, cursor + dx, dy, glowColor, spacing, false, dissolveInFontUnits);
                    }
                } else {
                    for (GlowLayers.Ring ring : GlowLayers.plan(style.glowRadius, alpha, glowMultiplier)) {
                        int ringColor = applyAlpha(style.glowColor, ring.alpha);
                        for (int s = 0; s < ring.dx.length; s++) {
                            drawString(g, font, run, cursor + ring.dx[s], ring.dy[s], ringColor,
                                    spacing, false, dissolveInFontUnits);
                        }
                    }
                }
            }
            if (style.outlineWidth > 0) {
                int outlineColor = applyAlpha(style.outlineColor, alpha);
                int w = style.outlineWidth;
                for (int dxi = -w; dxi <= w; dxi++) {
                    for (int dyi = -w; dyi <= w; dyi++) {
                        if (dxi == 0 && dyi == 0) continue;
                        // This trims the far corners of the square. With w = 1 all 8 neighbours
                        // stay. With w = 2, (±2,±2) is dropped and 20 offsets remain.
                        if (Math.abs(dxi) + Math.abs(dyi) > w + 1) continue;
                        drawString(g, font, run, cursor + dxi, dyi, outlineColor, spacing, false, dissolveInFontUnits);
                    }
                }
            }
            cursor += drawString(g, font, run, cursor, 0f, color, spacing, style.shadow, dissolveInFontUnits);
            // Spacing goes only between runs, so the total matches measureRich's charCount − 1
            // boundaries.
            if (ri < runs.size() - 1) cursor += spacing;
        }
        pose.m_85849_();
        return width;
    }

    /**
     * 글자별 {@link FontEffect.State.CharState}(위치/회전/스케일/색/불투명)를 적용한
     * 글자 단위 렌더. 각 글자를 자기 중심 기준으로 회전/스케일하고 (dx,dy)·색·알파를 더한다.
     *
     * <p>입력 조건이 맞지 않으면 {@link #drawRich} 로 위임한다. 이 경로는 아웃라인/글로우/디졸브를
     * 그리지 않는다.
     */
    public static float drawRichPerChar(GuiGraphics g, Style style, RichText rich,
            float x, float y, float alpha, float glowMultiplier, float dissolve,
            FontEffect.State.CharState[] states) {
        if (rich == null || rich.isEmpty() || style == null || style.font == null) return 0f;
        if (alpha <= 0.001f) return 0f;
        Font font = style.font;
        float spacing = style.charSpacing;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0f);
        pose.m_85841_(style.pxScale, style.pxScale, 1f);
        float cursor = 0f;
        // Counts code points across all runs, so states[i] is the i-th character of the whole
        // text. Characters past the end of states use the defaults.
        int charIndex = 0;
        List<RichText.Run> runs = rich.runs();
        for (int ri = 0; ri < runs.size(); ri++) {
            RichText.Run run = runs.get(ri);
            int offset = 0;
            while (offset < run.text.length()) {
                int codePoint = run.text.codePointAt(offset);
                String ch = new String(Character.toChars(codePoint));
                float charW = widthOf(font, ch, run.flags);
                FontEffect.State.CharState cs =
                        (states != null && charIndex < states.length) ? states[charIndex] : null;
                float charAlpha = (cs == null) ? alpha : alpha * cs.alpha;
                // A hidden character still advances the cursor below, so fading one character
                // never shifts the others.
                if (charAlpha > 0.004f) {
                    // A colorOverride of 0 means "no override", so fully transparent black cannot
                    // be forced this way.
                    int baseColor = (cs != null && cs.colorOverride != 0) ? cs.colorOverride : run.argb;
                    int color = applyAlpha(baseColor, charAlpha);
                    float scale = (cs == null) ? 1f : cs.scale;
                    float rotation = (cs == null) ? 0f : cs.rotationDeg;
                    float dx = (cs == null) ? 0f : cs.dx;
                    float dy = (cs == null) ? 0f : cs.dy;
                    pose.m_85836_();
                    // Move to the glyph centre, then rotate and scale, then draw at −charW/2. This
                    // way rotation and scale pivot on the character's own centre.
                    pose.m_252880_(cursor + dx + charW * 0.5f, dy, 0f);
                    // Rotations under 0.01° are skipped.
                    if (Math.abs(rotation) > 0.01f) {
                        pose.m_252781_(Axis.f_252403_.m_252977_(rotation));
                    }
                    pose.m_85841_(scale, scale, 1f);
                    drawOne(g, font, ch, mcStyle(run.flags, false), -charW * 0.5f, 0f,
                            color, style.shadow);
                    pose.m_85849_();
                }
                cursor += charW + spacing;
                offset += Character.charCount(codePoint);
                charIndex++;
            }
        }
        // Spacing was added after every glyph, so the one after the last glyph is taken back.
        if (!runs.isEmpty()) cursor -= spacing;
        pose.m_85849_();
        // The cursor is in font units; like drawRich, the width is returned in pixels.
        return cursor * style.pxScale;
    }

    /**
     * 3D 압출(입체 돌출) 렌더. 글자 뒤의 옆 레이어를 깊이 {@code depth} 단계만큼
     * ({@code stepX},{@code stepY}) 오프셋으로 쌓고(뒤→앞) 그 위에 본 글자를 얹는다.
     * 레이어 색은 {@code extrudeColor} 가 있으면 그것(0 = 각 run 색을 어둡게), 깊을수록 알파가
     * 흐려진다. depth ≤ 0.01 이면 일반 {@link #drawRich} 로 위임한다. 반환값은 본 글자 폭.
     */
    public static float drawRichExtruded(GuiGraphics g, Style style, RichText rich,
            float x, float y, float alpha, float glowMultiplier, float dissolve,
            float depth, float stepX, float stepY, int extrudeColor) {
        if (rich == null || rich.isEmpty() || style == null || style.font == null) return 0f;
        if (alpha <= 0.001f) return 0f;
        if (depth <= 0.01f) {
            return drawRich(g, style, rich, x, y, alpha, glowMultiplier, dissolve);
        }
        // At least one layer. Depth 0.4 rounds to 0 and still gives 1.
        int layers = Math.max(1, Math.round(depth));
        // 측면 레이어용 스타일 — 글로우/윤곽선은 측면에 중복 적용하지 않는다(본 글자에만).
        Style side = new Style();
        side.font = style.font;
        side.color = style.color;
        side.pxScale = style.pxScale;
        side.charSpacing = style.charSpacing;
        // 측면 runs 색 — extrudeColor 가 있으면 통일, 아니면 각 run 색을 어둡게.
        List<RichText.Run> sideRuns = new ArrayList<>();
        for (RichText.Run run : rich.runs()) {
            // An extrudeColor of 0 selects darkening, so transparent black cannot be chosen as an
            // explicit side color.
            int col = (extrudeColor != 0) ? extrudeColor : darken(run.argb, 0.30f);
            sideRuns.add(new RichText.Run(run.text, col, run.flags));
        }
        RichText sideText = RichText.of(sideRuns);
        // 뒤(가장 깊은) 레이어부터 앞으로 그려 앞이 위에 오게 한다.
        for (int l = layers; l >= 1; l--) {
            // The deepest layer has t = 1 and alpha × 0.55. The nearest has t = 0 and the full
            // alpha. With 3 layers that gives 0.55, 0.775 and 1.0. A single layer gets 0.55.
            float t = (layers <= 1) ? 1f : (float) (l - 1) / (layers - 1);
            float layerAlpha = alpha * (1f - 0.45f * t); // 깊을수록 흐림
            drawRich(g, side, sideText, x + stepX * l, y + stepY * l, layerAlpha,
                    0f, dissolve);
        }
        return drawRich(g, style, rich, x, y, alpha, glowMultiplier, dissolve);
    }

    /** argb 색을 m 배 어둡게 — 3D 측면용(알파 유지). */
    private static int darken(int argb, float m) {
        // Alpha is kept and each RGB channel is multiplied by m, with truncation. At m = 0.30, a
        // channel of 200 becomes 60.
        int a = (argb >>> 24) & 0xFF;
        int r = (int) (((argb >>> 16) & 0xFF) * m);
        int green = (int) (((argb >>> 8) & 0xFF) * m);
        int b = (int) ((argb & 0xFF) * m);
        return (a << 24) | (r << 16) | (green << 8) | b;
    }

    /**
     * 리치 텍스트 블러 렌더. {@link BlurField#plan} 이 준 (dx,dy,alpha) 샘플마다
     * {@link #drawRich} 를 호출한다. 중심 샘플(core=true)은 glow/outline 을 유지하고,
     * 나머지 샘플은 glow/outline 을 끈 스타일로 그린다.
     *
     * <p>{@code blur ≤ 0.001} 이면 단일 {@link #drawRich} 로 위임. 반환값은 첫 샘플의 폭.
     */
    public static float drawRichBlurred(GuiGraphics g, Style style, RichText rich,
            float x, float y, float alpha, float glowMultiplier, float dissolve,
            float blur, float radius) {
        if (blur <= 0.001f) {
            return drawRich(g, style, rich, x, y, alpha, glowMultiplier, dissolve);
        }
        float width = 0f;
        boolean first = true;
        for (BlurField.Sample s : BlurField.plan(blur, radius)) {
            // Only the core sample keeps glow and outline, so the halo is not stacked once per
            // blur sample.
            Style ps = s.core ? style : withoutGlow(style);
            float pa = alpha * s.alpha;
            // Samples that end up nearly invisible are skipped. If every sample is skipped, the
            // width stays 0.
            if (pa <= 0.001f) continue;
            float w = drawRich(g, ps, rich, x + s.dx, y + s.dy, pa, glowMultiplier, dissolve);
            // The width comes from the first sample actually drawn.
            if (first) { width = w; first = false; }
        }
        return width;
    }

    /**
     * 글자 단위 블러. {@link BlurField#plan} 샘플마다 {@link #drawCharColored} 를
     * 호출한다({@link #drawRichBlurred} 의 글자판). {@code blur ≤ 0.001} 이면 단일 글자
     * 렌더로 위임.
     */
    public static float drawCharColoredBlurred(GuiGraphics g, Style style, String ch, int argb, int flags,
            float x, float y, float alpha, float glowMultiplier, float dissolve,
            float blur, float radius) {
        if (blur <= 0.001f) {
            return drawCharColored(g, style, ch, argb, flags, x, y, alpha, glowMultiplier, dissolve);
        }
        float width = 0f;
        boolean first = true;
        for (BlurField.Sample s : BlurField.plan(blur, radius)) {
            Style ps = s.core ? style : withoutGlow(style);
            float pa = alpha * s.alpha;
            if (pa <= 0.001f) continue;
            float w = drawCharColored(g, ps, ch, argb, flags, x + s.dx, y + s.dy, pa, glowMultiplier, dissolve);
            if (first) { width = w; first = false; }
        }
        return width;
    }

    /** glow/outline 을 끈 스타일 사본(색/서식은 그대로). */
    public static Style withoutGlow(Style s) {
        // This works on a copy so the caller's style is left unchanged.
        Style c = s.copy();
        c.glow = false;
        c.outlineWidth = 0;
        return c;
    }

    /**
     * 한 run 을 그린다. 글자간격과 디졸브가 없으면 run 을 통으로 그리고, 있으면 코드포인트 단위로
     * 간격과 디졸브 오프셋을 더해 그린다. 반환값은 이 run 이 차지한 폭.
     */
    private static float drawString(GuiGraphics g, Font font, RichText.Run run, float x, float y,
            int color, float spacing, boolean shadow, float dissolve) {
        String text = run.text;
        int flags = run.flags;
        net.minecraft.network.chat.Style mcStyle = (flags == 0) ? null : mcStyle(flags, false);
        // With no spacing and no dissolve, the whole run is drawn in one call. Otherwise each code
        // point is placed separately.
        if (spacing == 0f && dissolve <= 0.001f) {
            drawOne(g, font, text, mcStyle, x, y, color, shadow);
            return widthOf(font, text, flags);
        }
        float cursor = x;
        int offset = 0;
        int index = 0;
        while (offset < text.length()) {
            int codePoint = text.codePointAt(offset);
            String ch = new String(Character.toChars(codePoint));
            float ox = 0f, oy = 0f;
            if (dissolve > 0.001f) {
                // The hash depends only on position and code point, so each character scatters the
                // same way every frame.
                int hash = 31 * index + codePoint;
                // ox lies in ±6 × dissolve. oy lies in ±6 × dissolve, shifted up by 4 × dissolve.
                // At dissolve 1, ox is in [−6, 6] and oy is in [−10, 2].
                ox = (((hash & 0xFF) / 255f) - 0.5f) * 12f * dissolve;
                oy = ((((hash >> 8) & 0xFF) / 255f) - 0.5f) * 12f * dissolve - dissolve * 4f;
            }
            drawOne(g, font, ch, mcStyle, cursor + ox, y + oy, color, shadow);
            cursor += widthOf(font, ch, flags);
            offset += Character.charCount(codePoint);
            // Spacing goes between code points of this run only. The gap between runs is added by
            // the caller.
            if (offset < text.length()) cursor += spacing;
            index++;
        }
        return cursor - x;
    }

    /**
     * 서식이 있으면 Component 로 감싸 그리고, 평문은 문자열 그대로 그린다.
     */
    private static void drawOne(GuiGraphics g, Font font, String text, net.minecraft.network.chat.Style mcStyle,
            float x, float y, int color, boolean shadow) {
        if (mcStyle == null) {
            // Positions are cast to int in font units before the pose scale. Fractional offsets
            // are dropped toward zero.
            g.m_280056_(font, text, (int) x, (int) y, color, shadow);
        } else {
            g.m_280614_(font, Component.m_237113_(text).m_130948_(mcStyle), (int) x, (int) y, color, shadow);
        }
    }

    /**
     * 태그 flags → vanilla {@link net.minecraft.network.chat.Style}. {@code measuring} 이면
     * 폭에 영향이 없는 비트 1 은 적용하지 않는다.
     */
    private static net.minecraft.network.chat.Style mcStyle(int flags, boolean measuring) {
        net.minecraft.network.chat.Style s = net.minecraft.network.chat.Style.f_131099_;
        if ((flags & RichText.BOLD) != 0) s = s.m_131136_(true);
        if ((flags & RichText.ITALIC) != 0) s = s.m_131155_(true);
        if ((flags & RichText.UNDERLINE) != 0) s = s.m_131162_(true);
        if ((flags & RichText.STRIKETHROUGH) != 0) s = s.m_178522_(true);
        // When measuring, bit 1 is left out, per the doc comment above.
        if (!measuring && (flags & RichText.OBFUSCATED) != 0) s = s.m_178524_(true);
        return s;
    }

    /** 문자열의 vanilla 논리폭(태그 서식 반영). 서식 없으면 {@code m_92895_} 와 동일. */
    private static float widthOf(Font font, String text, int flags) {
        if (text == null || text.isEmpty()) return 0;
        // Flags 0 measures the plain string, with no Component.
        if (flags == 0) return font.m_92895_(text);
        return font.m_92852_(Component.m_237113_(text).m_130948_(mcStyle(flags, true)));
    }

    /**
     * 텍스트 폭 — vanilla 논리폭({@code m_92895_})에 {@code charSpacing} 을 글자 경계마다 더한다.
     */
    public static float measure(Font font, String text, int charSpacing) {
        if (text == null || text.isEmpty()) return 0f;
        // For example, "abc" with spacing 2 is the glyph width + 4. Code points are counted, not
        // chars.
        if (charSpacing == 0) return font.m_92895_(text);
        int count = text.codePointCount(0, text.length());
        return font.m_92895_(text) + charSpacing * Math.max(0, count - 1);
    }

    /** 리치 텍스트 폭(스케일 적용 전, 글자 경계마다 charSpacing 포함). */
    public static float measureRich(Font font, RichText rich, int charSpacing) {
        if (rich == null || rich.isEmpty() || font == null) return 0f;
        float glyphs = 0;
        for (RichText.Run r : rich.runs()) glyphs += widthOf(font, r.text, r.flags);
        // Boundaries are counted over the whole text, not per run. This matches the cursor advance
        // in drawRich.
        return glyphs + charSpacing * (float) Math.max(0, rich.charCount() - 1);
    }

    /**
     * 텍스트를 앞에서부터 {@code visibleChars} 코드포인트만 남기도록 클램프한다.
     *
     * <p>{@code Integer.MAX_VALUE} = 전체 표시. 0 이하는 빈 문자열. char 대신 codepoint 단위로 센다.
     */
    public static String clampText(String text, int visibleChars) {
        if (text == null || text.isEmpty()) return "";
        // Checked before counting, so "show all" costs no scan.
        if (visibleChars == Integer.MAX_VALUE) return text;
        if (visibleChars <= 0) return "";
        int count = text.codePointCount(0, text.length());
        if (visibleChars >= count) return text;
        // offsetByCodePoints keeps a surrogate pair whole at the cut.
        return text.substring(0, text.offsetByCodePoints(0, visibleChars));
    }

    /** 문자열의 코드포인트 수(BMP 밖 문자는 2 char 이지만 1로 센다). */
    public static int charCount(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    /**
     * RGB 유지, 알파를 {@code alpha} 배율로 곱한 ARGB 를 돌려준다. clamp: [0,1].
     */
    public static int withAlpha(int argb, float alpha) {
        return applyAlpha(argb, alpha);
    }

    /** RGB 유지, 알파를 {@code alpha} 배율로 곱한다. clamp: [0,1]. */
    private static int applyAlpha(int argb, float alpha) {
        float clamped = Math.max(0f, Math.min(1f, alpha));
        // The product is truncated. For example, 0x80FF0000 at 0.5 gives alpha 64, i.e.
        // 0x40FF0000.
        int a = (int) (((argb >>> 24) & 0xFF) * clamped);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** 렌더에 필요한 폰트 스타일 값 묶음. */
    public static final class Style {
        public Font font;                 // null 이면 렌더하지 않음
        public int color = 0xFFFFFFFF;    // 본체 텍스트 기본색
        public int outlineColor = 0xFF000000;
        public int glowColor = 0xFFFFFFFF;
        public int outlineWidth = 0;      // 픽셀 오프셋 반경(0=없음)
        public int glowRadius = 0;        // 글로우 반경(0=없음)
        public int charSpacing = 0;       // 글자 사이 추가 간격(논리 px)
        public boolean glow = false;      // 글로우 토글. false 면 radius>0 이어도 생략
        public boolean shadow = false;    // 본문 글자 그림자 플래그
        public boolean oldGlow = false;   // 구형 8방향 링 글로우
        public float pxScale = 1.0f;      // size(px) / lineHeight 비율

        /** 설정과 해석된 폰트로 채운다. */
        public static Style from(FontConfig config, Font resolved) {
            Style s = new Style();
            s.font = resolved;
            s.color = config.getColorArgb();
            s.outlineColor = config.getOutlineColorArgb();
            s.outlineWidth = Math.max(0, config.getOutlineWidth());
            s.glow = config.isGlow();
            s.glowColor = config.getGlowColorArgb();
            s.glowRadius = Math.max(0, config.getGlowRadius());
            s.shadow = config.isShadow();
            s.oldGlow = config.isOldGlow();
            float lineHeight = 9; // vanilla lineHeight = 9
            // For example, size 18 gives pxScale 2.0. The floor of 0.15 keeps tiny or zero sizes
            // from collapsing the text.
            s.pxScale = Math.max(0.15f, config.getSize() / lineHeight);
            return s;
        }

        public Style copy() {
            // Every field is copied, so a field added to Style must be added here too.
            Style c = new Style();
            c.font = this.font;
            c.color = this.color;
            c.outlineColor = this.outlineColor;
            c.glowColor = this.glowColor;
            c.outlineWidth = this.outlineWidth;
            c.glowRadius = this.glowRadius;
            c.charSpacing = this.charSpacing;
            c.glow = this.glow;
            c.shadow = this.shadow;
            c.oldGlow = this.oldGlow;
            c.pxScale = this.pxScale;
            return c;
        }
    }
}
