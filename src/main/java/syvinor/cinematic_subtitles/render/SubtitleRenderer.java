/*
 * Draws the active subtitles over the game GUI after it has rendered. onRenderGui walks
 * SubtitleManager's renderable instances, sends credits to CreditsRenderer, and sends everything
 * else through renderLines. renderLines resolves each visible entry's style, font, colour tags,
 * animation params and typewriter budget into VisualLine records. Consecutive lines with equal
 * layout keys are grouped and laid out as one block, either on the full frame or once per matching
 * bound screen under a scaled, clipped pose. renderHorizontal and renderVertical then layer
 * particles, decorations, font-fx trails and chroma copies, glyphs and inline images, and every
 * pose pushed by withTransform is popped by endTransform.
 */
package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import syvinor.cinematic_subtitles.animation.AnimationRegistry;
import syvinor.cinematic_subtitles.animation.DecorationMotion;
import syvinor.cinematic_subtitles.animation.IdleAnimation;
import syvinor.cinematic_subtitles.animation.RenderParams;
import syvinor.cinematic_subtitles.animation.StyleComposer;
import syvinor.cinematic_subtitles.config.Anchor;
import syvinor.cinematic_subtitles.config.DecorationEffect;
import syvinor.cinematic_subtitles.config.DecorationRegistry;
import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.config.GlowConfig;
import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.config.KeyframeTrack;
import syvinor.cinematic_subtitles.config.LayoutConfig;
import syvinor.cinematic_subtitles.config.LayoutMode;
import syvinor.cinematic_subtitles.config.ParticleConfig;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;
import syvinor.cinematic_subtitles.fontfx.FontEffect;
import syvinor.cinematic_subtitles.fontfx.FontEffectRegistry;
import syvinor.cinematic_subtitles.screen.CinemaScreen;
import syvinor.cinematic_subtitles.screen.ScreenStage;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;
import syvinor.cinematic_subtitles.subtitle.SubtitleInstance;
import syvinor.cinematic_subtitles.subtitle.SubtitleManager;
import syvinor.cinematic_subtitles.text.InlineColorParser;
import syvinor.cinematic_subtitles.text.RichText;
import syvinor.cinematic_subtitles.text.TextEscapes;

/**
 * Holds no fields. Every event rebuilds its lines from SubtitleManager, so nothing carries over
 * from one frame to the next except what the managers and registries keep.
 */
@OnlyIn(Dist.CLIENT)
public class SubtitleRenderer {

    /**
     * Entry point for each GUI frame. It opens blending once, draws every instance in manager
     * order so later instances paint over earlier ones, then flushes and closes blending.
     */
    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while mc.f_91074_ is null or while mc.f_91066_.f_92062_ is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        GuiGraphics g = event.getGuiGraphics();
        // The language is read once per frame and handed to every instance, so all subtitles in a
        // frame resolve against the same language.
        String lang = ClientText.currentLanguage();

        // Blending must be on before any draw, because every alpha computed below (interrupt,
        // keyframe, fx) relies on it to fade text and images.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (SubtitleInstance inst : SubtitleManager.get().getRenderable()) {
            // Instances that report themselves not renderable are skipped even though the manager
            // returned them.
            if (!inst.isRenderable()) continue;
            if (inst.isCredits()) {
                CreditsRenderer.render(g, inst, lang);
            } else {
                renderLines(g, inst, lang);
            }
        }
        // The flush comes before disableBlend, so geometry that is still buffered is drawn while
        // blending is on.
        g.m_280262_(); // flush deferred buffers
        RenderSystem.disableBlend();
    }

    /* ----- Line pipeline ----- */

    private void renderLines(GuiGraphics g, SubtitleInstance inst, String lang) {
        // Only the lines visible for this language are built; with none, the method returns before
        // font smoothing or any style work.
        List<SubtitleInstance.VisibleLine> visible = inst.visibleLines(lang);
        if (visible.isEmpty()) return;
        FontSmoothing.ensureSmoothed();
        SubtitleStyleConfig base = inst.getStyle();

        List<VisualLine> lines = new ArrayList<>();
        for (SubtitleInstance.VisibleLine vl : visible) {
            SubtitleEntry entry = vl.getEntry();

            // a known text-type override replaces the base style of this line;
            // the animation override is composed on top
            SubtitleStyleConfig style = base;
            String typeOverride = entry.getTypeOverride();
            if (typeOverride != null && SubtitleTypeRegistry.contains(typeOverride)) {
                style = SubtitleTypeRegistry.get(typeOverride);
            }
            // The animation override is applied after the type swap, so it also lands on top of an
            // overriding type style.
            style = StyleComposer.compose(style, entry.getAnimationOverride());

            // fx-only: the font effect may supply its own font style
            FontConfig effFont = style.getFont();
            // Only fx-only entries may swap the font. The effect id comes from the entry first and
            // the style second. A null or empty id, or an effect without its own fxStyle, keeps
            // the style font.
            if (entry.isFxOnly()) {
                String fxId = entry.getFontFxOverride() != null ? entry.getFontFxOverride() : style.getFontFx();
                FontEffect fx = (fxId == null || fxId.isEmpty()) ? null : FontEffectRegistry.get(fxId);
                if (fx != null && fx.fxStyle() != null) effFont = fx.fxStyle();
            }
            // Text is resolved for the client first and escaped newlines are decoded afterwards.
            // An entry that resolves to an empty string adds no VisualLine and costs no typewriter
            // budget.
            String raw = TextEscapes.decodeNewlines(ClientText.resolve(entry.getText()));
            if (raw.isEmpty()) continue;

            Font font = SubtitleFonts.resolve(effFont);
            // The painter built here is shared by every segment of this entry. Its pxScale, colour
            // and charSpacing therefore apply to all of them.
            TextPainter.Style painter = TextPainter.Style.from(effFont, font);
            painter.charSpacing = style.getLayout().getCharSpacing();
            // painter.color is the default colour for runs without an inline colour tag.
            RichText rich = InlineColorParser.parse(raw, painter.color, style.getColorTags());

            // the animation is composed once per line; the same state drives
            // both the measurement and the drawing
            String plain = rich.plain();
            // Composed once from elapsed time, the entry's visible end and the plain text. pr is
            // stored on every VisualLine of this entry, so offsets, alpha and scale match across
            // its segments.
            RenderParams pr = AnimationRegistry.compose(style, entry,
                    inst.getElapsed(), vl.getVisibleEnd(), plain);
            // Animation scale multiplies the font pixel scale. Every later measure and draw reads
            // pxScale, so layout and glyphs grow together.
            painter.pxScale *= pr.scale;
            // A colorOverride of 0 means no override. Otherwise the text is parsed again so that
            // untagged runs take the new default colour while tagged runs keep theirs.
            if (pr.colorOverride != 0) {
                painter.color = FontConfig.normalizeArgb(pr.colorOverride);
                rich = InlineColorParser.parse(raw, painter.color, style.getColorTags());
            }

            // split at real newlines
            List<RichText> segments = rich.splitLines();
            for (int si = 0; si < segments.size(); si++) {
                RichText seg = segments.get(si);
                // An empty segment is skipped before the budget step, so it does not charge the
                // newline that separates it.
                if (seg.isEmpty()) continue;
                // typewriter budget walks across all segments in order; each
                // segment shows only its first <budget> chars, a separating
                // newline costs one char
                int budget = pr.visibleChars;
                RichText shown = seg.limit(budget);
                if (!shown.isEmpty()) {
                    lines.add(new VisualLine(shown, painter, pr, style, entry));
                }
                if (budget != Integer.MAX_VALUE) {
                    // Worked example with budget 7 and segments "Hello" and "World". The first
                    // shows "Hello" and charges 5+1=6, leaving 1. The second shows "W" and charges
                    // 5, and max(0, 1-5)=0 stops the loop.
                    int charsUsed = seg.charCount() + (si < segments.size() - 1 ? 1 : 0);
                    pr.visibleChars = Math.max(0, budget - charsUsed);
                    if (pr.visibleChars == 0) break;
                }
            }
        }
        // Every entry may have been empty or fully hidden by the typewriter; then there is nothing
        // to lay out.
        if (lines.isEmpty()) return;

        // The interrupt fade multiplies into every line, particle field and image alpha below.
        float interruptAlpha = inst.getInterruptAlpha();
        // sw and sh are the frame extents that every anchor is computed against, including groups
        // drawn into a bound screen.
        int sw = g.m_280182_();
        int sh = g.m_280206_();
        double elapsed = inst.getElapsed();

        // group consecutive lines with compatible layout; each group is laid
        // out as one block
        List<LineGrouping.Key> keys = new ArrayList<>(lines.size());
        for (VisualLine vl : lines) keys.add(vl.key);
        for (int[] run : LineGrouping.group(keys)) {
            List<VisualLine> group = lines.subList(run[0], run[1]);
            // Taking the first line's layout for the whole group is valid because the group key
            // includes orientation, anchor, offsets and spacings.
            LayoutConfig layout = group.get(0).layout;

            // bound groups are drawn into each matching screen: the layout frame
            // is scaled with uniform fit to the screen size and clipped to the
            // screen rectangle
            List<CinemaScreen> targets = ScreenStage.match(group.get(0).screens);
            if (targets == null) {
                if (layout.isVertical()) renderVertical(g, group, layout, sw, sh, interruptAlpha, elapsed);
                else renderHorizontal(g, group, layout, sw, sh, interruptAlpha, elapsed);
                continue;
            }
            for (CinemaScreen t : targets) {
                if (t.isFullscreen()) {
                    // full-size target draws like an unbound group
                    if (layout.isVertical()) renderVertical(g, group, layout, sw, sh, interruptAlpha, elapsed);
                    else renderHorizontal(g, group, layout, sw, sh, interruptAlpha, elapsed);
                    continue;
                }
                // The frame is fitted uniformly into the target and centred. For example, sw=480,
                // sh=270 and a 240x180 target give ufit=min(0.5, 0.667)=0.5, tlx=(240-240)/2=0 and
                // tly=(180-135)/2=22.5. ufit is clamped to 0.05..1, so text never grows beyond
                // frame size.
                int rx = Math.max(0, t.getX()), ry = Math.max(0, t.getY());
                float ufit = Math.min((float) t.getWidth() / Math.max(1, sw),
                        (float) t.getHeight() / Math.max(1, sh));
                ufit = Math.max(0.05F, Math.min(1.0F, ufit));
                float tlx = (t.getWidth() - sw * ufit) / 2F;
                float tly = (t.getHeight() - sh * ufit) / 2F;
                // The translation moves the origin to the target corner plus the letterbox offset,
                // and the scale shrinks the whole frame. The render call still receives sw and sh,
                // so anchors are computed in full-frame coordinates and then mapped into the
                // target.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(rx + tlx, ry + tly, 0F);
                g.m_280168_().m_85841_(ufit, ufit, 1F);
                // The clip uses the unscaled target rectangle, so anything the scaled layout
                // pushes outside the screen is cut off.
                g.m_280588_(rx, ry, rx + t.getWidth(), ry + t.getHeight());
                if (layout.isVertical()) renderVertical(g, group, layout, sw, sh, interruptAlpha, elapsed);
                else renderHorizontal(g, group, layout, sw, sh, interruptAlpha, elapsed);
                // Teardown mirrors setup in reverse: the clip is released first, then the pose
                // pushed at the start of this target is popped.
                g.m_280618_(); // disable scissor
                g.m_280168_().m_85849_(); // pop pose
            }
        }
    }

    /**
     * Works in two passes. The first measures every line from its unshimmered text to fix the
     * block height and each line's anchor position. The second redraws each line with idle,
     * keyframe and font-fx state added on top of those fixed positions.
     */
    private void renderHorizontal(GuiGraphics g, List<VisualLine> lines, LayoutConfig layout,
                                  int sw, int sh, float interruptAlpha, double elapsed) {
        float spacing = layout.getLineSpacing();

        // block geometry: all lines of the group as ONE block
        int n = lines.size();
        float totalH = 0F;
        float[] widths = new float[n];
        float[] heights = new float[n];
        for (int i = 0; i < n; i++) {
            VisualLine vl = lines.get(i);
            // Measurement flows the text without the idle shimmer, so a shimmer that changes
            // widths moves no line's anchor.
            InlineImageLayout.Result flow = vl.flow(vl.rich, sw, sh, false);
            widths[i] = (float) flow.totalAdvance;
            heights[i] = vl.lineHeight(flow);
            totalH += heights[i] + spacing;
        }
        // The loop adds one spacing too many, removed here. Two 9px lines with spacing 2 give
        // 9+2+9+2-2=20.
        totalH -= spacing;
        float cursorY = anchorY(layout.getAnchor(), sh, totalH, layout.getOffsetY());

        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            // Each line is anchored on its own width, so centred lines centre individually rather
            // than sharing the block's left edge.
            xs[i] = anchorX(layout.getAnchor(), sw, widths[i], layout.getOffsetX());
            ys[i] = cursorY;
            cursorY += heights[i] + spacing;
        }

        // per-group particle field, behind or in front of the text
        ParticleConfig pc = lines.get(0).particles;
        // The group uses the first line's particle config. Back particles are drawn before any
        // text, front particles after the last line.
        boolean particleFront = pc != null && pc.isFront();
        if (pc != null && !particleFront) {
            drawGroupParticles(g, pc, elapsed, xs, ys, widths, heights, interruptAlpha);
        }

        for (int i = 0; i < n; i++) {
            VisualLine vl = lines.get(i);
            // Keyframes and font effects run on age since the entry started, while the idle
            // animation and glow run on the instance's elapsed time.
            float age = (float) (elapsed - vl.lineStart);

            // layer 1: per-line idle state + shimmer
            IdleAnimation.Effect idleFx = IdleAnimation.evaluate(vl.idle, elapsed);
            RichText text = IdleAnimation.applyShimmer(vl.rich, vl.idle, elapsed);
            // The line is flowed again from the shimmered text. Width and height used for drawing
            // can differ from the measurement pass, while xs and ys keep the positions already
            // fixed.
            InlineImageLayout.Result flow = vl.flow(text, sw, sh, false);
            float lineH = vl.lineHeight(flow);
            float textW = (float) flow.totalAdvance;

            // Without a keyframe track every term falls back to identity: no offset, scale 1, no
            // rotation, alpha 1. A negative sampled scale is clamped to 0.
            KeyframeTrack.State kfState = vl.keyframes == null ? null : vl.keyframes.sample(age);
            float kdx = kfState == null ? 0F : kfState.dx;
            float kdy = kfState == null ? 0F : kfState.dy;
            float kscale = kfState == null ? 1F : Math.max(0F, kfState.scale);
            float krot = kfState == null ? 0F : kfState.rotationDeg;
            float kalpha = kfState == null ? 1F : kfState.alpha;

            // Offsets from params, idle motion and keyframes add up, and their alphas multiply.
            // Any zero factor hides the line.
            float x = xs[i] + vl.params.offsetX + idleFx.offsetX + kdx;
            float y = ys[i] + vl.params.offsetY + idleFx.offsetY + kdy;
            float alpha = vl.params.alpha * interruptAlpha * idleFx.alpha * kalpha;
            float rot = vl.params.rotationDeg + krot;

            // layer 2: font-fx state
            FontEffect.State fxState = sampleFontFx(vl, age, elapsed);
            if (fxState != null) {
                x += fxState.dx;
                y += fxState.dy;
                alpha *= fxState.alpha;
                rot += fxState.rotationDeg;
                kscale *= Math.max(0F, fxState.scale);
            }
            TextPainter.Style drawStyle = applyGlowEffect(vl, elapsed);
            float glowMult = vl.params.glowMultiplier;
            if (vl.glowEffect != null && vl.glowEffect.isEnabled()) {
                // the style's glow effect modulates the glow over time
                glowMult *= (float) vl.glowEffect.evaluate(elapsed * 1000.0);
            }
            {
                if (fxState != null) {
                    glowMult *= fxState.glowMultiplier;
                }

                // decoration behind the text
                if (vl.decoration != null && !vl.decoration.isFront()) {
                    drawDecoration(g, vl.decoration, x, y, textW, lineH, alpha, elapsed, age);
                }

                // effects implementing FontFxRenderHook get callbacks around the line
                FontFxRenderHook hook = vl.fx instanceof FontFxRenderHook h ? h : null;
                FontFxRenderHook.Context hookCtx = hook == null ? null
                        : new FontFxRenderHook.Context(g, x, y, textW, lineH,
                                alpha, age, elapsed, vl.fx.customParams());
                if (hook != null) hook.beforeLine(hookCtx);
                if (fxState != null) {
                    // Trail and chroma copies are drawn before the pose is pushed, so they are not
                    // scaled or rotated with the main text.
                    drawTrail(g, drawStyle, flow, vl, x, y, lineH, alpha, fxState, glowMult);
                }
                if (fxState != null && fxState.chroma > 0.05F) {
                    drawChromaCopies(g, drawStyle, flow, vl, x, y, lineH, alpha, fxState);
                }

                // The pivot is the centre of the line box, so scale and rotation keep the line
                // centred on its position.
                boolean posed = withTransform(g, x + textW / 2F, y + lineH / 2F, kscale, rot);
                boolean perChar = fxState != null && fxState.charStates != null;
                // Per-char states take precedence: an effect that supplies charStates is never
                // extruded. Extrusion needs a depth above 0.01.
                boolean extruded = !perChar && fxState != null && fxState.extrudeDepth > 0.01F;
                // charBase indexes the effect's per-char states across all text pieces of the
                // line, so each piece receives its own slice.
                int charBase = 0; // running char index into charStates
                for (InlineImageLayout.Piece p : flow.pieces) {
                    float px = x + (float) p.offset;
                    if (p.isImage()) {
                        // Images are centred on the line by their cross size.
                        float py = y + (lineH - (float) p.cross) / 2F;
                        drawImagePiece(g, p, px, py, alpha, elapsed, age);
                    } else if (!p.text.isEmpty()) {
                        // Text is centred using a glyph height of 9 times pxScale. Inside a 20px
                        // line at scale 1 the text sits 5.5px below y.
                        float py = y + (lineH - 9 * vl.painter.pxScale) / 2F;
                        if (perChar) {
                            int cc = p.text.plain().length();
                            FontEffect.State.CharState[] slice = sliceStates(fxState.charStates, charBase, cc);
                            TextPainter.drawRichPerChar(g, drawStyle, p.text, px, py, alpha,
                                    glowMult, vl.params.dissolve, slice);
                            charBase += cc;
                        } else if (extruded) {
                            TextPainter.drawRichExtruded(g, drawStyle, p.text, px, py, alpha,
                                    glowMult, vl.params.dissolve, fxState.extrudeDepth,
                                    fxState.extrudeStepX, fxState.extrudeStepY, fxState.extrudeColor);
                        } else {
                            // The default path draws blurred text, using the params' blur amount
                            // and radius.
                            TextPainter.drawRichBlurred(g, drawStyle, p.text, px, py, alpha,
                                    glowMult, vl.params.dissolve, vl.params.blur, vl.params.blurRadius);
                        }
                    }
                }
                endTransform(g, posed);
                if (hook != null) hook.afterLine(hookCtx);

                // font-fx shader post pass
                if (vl.fx != null && !vl.fx.shaderProgram().isEmpty()) {
                    FontFxShaderPass.render(g, drawStyle, flow,
                            x, y, textW, lineH, alpha, age, elapsed, vl.fx, fxState);
                }
                // decoration over the text
                if (vl.decoration != null && vl.decoration.isFront()) {
                    drawDecoration(g, vl.decoration, x, y, textW, lineH, alpha, elapsed, age);
                }
            }
        }

        // front particles over the text block, same bounding box as the back field
        if (pc != null && particleFront) {
            drawGroupParticles(g, pc, elapsed, xs, ys, widths, heights, interruptAlpha);
        }
    }

    /** Vertical layout: each line is one column, columns side by side,
     *  glyphs top-to-bottom with charS gap. VERTICAL_RIGHT puts the first
     *  line at the right edge of the block. */
    private void renderVertical(GuiGraphics g, List<VisualLine> lines, LayoutConfig layout,
                                int sw, int sh, float interruptAlpha, double elapsed) {
        float spacing = layout.getLineSpacing();
        float charS = layout.getCharSpacing();

        // block geometry: width = column count × widest column + gaps, height = tallest column
        float colGap = spacing;
        float maxLen = 0F, maxColW = 0F;
        int n = lines.size();
        // Measurement is unshimmered. The widest column sets every column's width, and the longest
        // column sets the block height.
        for (VisualLine vl : lines) {
            InlineImageLayout.Result flow = vl.flow(vl.rich, sw, sh, true);
            maxColW = Math.max(maxColW, (float) flow.maxCross);
            maxLen = Math.max(maxLen, (float) flow.totalAdvance);
        }
        float colStep = maxColW + colGap;
        // Three columns of width 10 with gap 4 give colStep 14 and blockW 3*14-4=38.
        float blockW = n * colStep - colGap;
        float startX = anchorX(layout.getAnchor(), sw, blockW, layout.getOffsetX());
        float startY = anchorY(layout.getAnchor(), sh, maxLen, layout.getOffsetY());

        // per-group particle field: bounding box = the whole block
        ParticleConfig pc = lines.get(0).particles;
        // Unlike the horizontal path, the field here also requires isEnabled. Its box is the whole
        // block plus the margin.
        if (pc != null && pc.isEnabled() && !pc.isFront()) {
            float bm = (float) pc.getMargin();
            ParticlePainter.draw(g, pc, elapsed, startX - bm, startY - bm,
                    blockW + bm * 2F, maxLen + bm * 2F, interruptAlpha, particleSeed(pc));
        }

        for (int i = 0; i < n; i++) {
            VisualLine vl = lines.get(i);
            int charBase = 0; // running char index across the pieces of the column
            // VERTICAL_RIGHT mirrors the column order
            float x = layout.getMode() == LayoutMode.VERTICAL_RIGHT
                    ? startX + (n - 1 - i) * colStep : startX + i * colStep;

            float age = (float) (elapsed - vl.lineStart);
            IdleAnimation.Effect idleFx = IdleAnimation.evaluate(vl.idle, elapsed);
            RichText vtext = IdleAnimation.applyShimmer(vl.rich, vl.idle, elapsed);
            // The column is flowed from the shimmered text, so the draw pass can differ in length
            // from the measurement pass.
            InlineImageLayout.Result flow = vl.flow(vtext, sw, sh, true);
            KeyframeTrack.State kfState = vl.keyframes == null ? null : vl.keyframes.sample(age);
            float kdx = kfState == null ? 0F : kfState.dx;
            float kdy = kfState == null ? 0F : kfState.dy;
            float kscale = kfState == null ? 1F : Math.max(0F, kfState.scale);
            float krot = kfState == null ? 0F : kfState.rotationDeg;
            float kalpha = kfState == null ? 1F : kfState.alpha;
            float alpha = vl.params.alpha * interruptAlpha * idleFx.alpha * kalpha;
            // Each glyph advances one scaled glyph height plus the layout char spacing, matching
            // textAdvance in vertical flow.
            float rowStep = 9 * vl.painter.pxScale + charS; // glyphs top-to-bottom
            float rot = vl.params.rotationDeg + krot;

            TextPainter.Style drawStyle = applyGlowEffect(vl, elapsed);
            float glowMult = vl.params.glowMultiplier;
            if (vl.glowEffect != null && vl.glowEffect.isEnabled()) {
                glowMult *= (float) vl.glowEffect.evaluate(elapsed * 1000.0);
            }
            FontEffect.State fxState = sampleFontFx(vl, age, elapsed);
            // Font-fx offsets fold into the keyframe offsets here. The transform itself reads only
            // rot, which also gets the fx rotation.
            if (fxState != null) {
                kdx += fxState.dx;
                kdy += fxState.dy;
                kscale *= Math.max(0F, fxState.scale);
                krot += fxState.rotationDeg;
                rot += fxState.rotationDeg; // transform pivot: column center
                alpha *= fxState.alpha;
                glowMult *= fxState.glowMultiplier;
            }

            // Keyframe and fx offsets move the whole column, including its decorations. Params and
            // idle offsets are applied per piece and per glyph below.
            x += kdx;
            float colY = startY + kdy;
            if (vl.decoration != null && !vl.decoration.isFront()) {
                drawDecoration(g, vl.decoration, x, colY, maxColW, (float) flow.totalAdvance, alpha, elapsed, age);
            }
            // The pivot is the column centre: half the widest column across, half this column's
            // flowed length down.
            boolean posed = withTransform(g, x + maxColW / 2F, colY + (float) flow.totalAdvance / 2F, kscale, rot);
            for (InlineImageLayout.Piece p : flow.pieces) {
                float y = colY + (float) p.offset + vl.params.offsetY + idleFx.offsetY;
                if (p.isImage()) {
                    // Images are centred across the column by their cross size.
                    float px = x + (maxColW - (float) p.cross) / 2F + vl.params.offsetX + idleFx.offsetX;
                    drawImagePiece(g, p, px, y, alpha, elapsed, age);
                    continue;
                }
                if (p.text.isEmpty()) continue;
                // one glyph per row, colored per char
                String plain = p.text.plain();
                int idx = 0, chIdx = 0;
                float cy = y;
                boolean perCharFx = fxState != null && fxState.charStates != null;
                // Walks code points so that surrogate pairs draw as single glyphs. chIdx counts
                // code points and indexes colours, flags and per-char states.
                while (idx < plain.length()) {
                    int cp = plain.codePointAt(idx);
                    String ch = new String(Character.toChars(cp));
                    float cw = TextPainter.measure(vl.painter.font, ch, 0) * vl.painter.pxScale;
                    // Each glyph is centred in the column by its own measured width.
                    float cx = x + (maxColW - cw) / 2F + vl.params.offsetX + idleFx.offsetX;
                    int color = p.text.colorAt(chIdx);
                    int tags = p.text.flagsAt(chIdx);
                    float ca = alpha;
                    float cdx = 0F, cdy = 0F;
                    if (perCharFx) { // per-char fx state: offset, alpha, color
                        int gi = charBase + chIdx;
                        // An index beyond the state array leaves the glyph unchanged.
                        FontEffect.State.CharState cs = gi < fxState.charStates.length ? fxState.charStates[gi] : null;
                        if (cs != null) {
                            cdx = cs.dx;
                            cdy = cs.dy;
                            ca *= cs.alpha;
                            // A per-char colorOverride of 0 means keep the text colour.
                            if (cs.colorOverride != 0) color = cs.colorOverride;
                        }
                    }
                    // Glyphs at alpha 0.004 or below are not drawn, but cy still advances, so they
                    // keep their row.
                    if (ca > 0.004F) {
                        TextPainter.drawCharColoredBlurred(g, drawStyle, ch, color, tags, cx + cdx, cy + cdy,
                                ca, glowMult, vl.params.dissolve, vl.params.blur, vl.params.blurRadius);
                    }
                    cy += rowStep;
                    idx += Character.charCount(cp);
                    chIdx++;
                }
                // charBase advances by the piece's UTF-16 length, while chIdx counted code points.
                charBase += plain.length();
            }
            endTransform(g, posed);
            if (vl.decoration != null && vl.decoration.isFront()) {
                drawDecoration(g, vl.decoration, x, colY, maxColW, (float) flow.totalAdvance, alpha, elapsed, age);
            }
        }

        if (pc != null && pc.isEnabled() && pc.isFront()) {
            float bm = (float) pc.getMargin();
            ParticlePainter.draw(g, pc, elapsed, startX - bm, startY - bm,
                    blockW + bm * 2F, maxLen + bm * 2F, interruptAlpha, particleSeed(pc));
        }
    }

    /* ----- Glow mapping ----- */

    /** Copy of the line painter with the style's glow effect applied, or the
     *  painter itself when no glow effect is enabled. */
    private TextPainter.Style applyGlowEffect(VisualLine vl, double elapsed) {
        GlowConfig gc = vl.glowEffect;
        // With no enabled glow config, the shared painter is returned as is. Otherwise a copy is
        // changed, so other lines using the same painter keep their glow.
        if (gc == null || !gc.isEnabled()) return vl.painter;
        TextPainter.Style copy = vl.painter.copy();
        copy.glow = true;
        copy.glowColor = gc.getColorArgb();
        // The radius is at least 1, and oldGlow stays on if the painter already had it.
        copy.glowRadius = Math.max(1, gc.getRadius());
        copy.oldGlow = copy.oldGlow || gc.isOldGlow();
        return copy;
    }

    /* ----- helpers ----- */

    /** Particle bounding box: from the topmost-leftmost to the bottommost-rightmost point of the line block. */
    private static void drawGroupParticles(GuiGraphics g, ParticleConfig cfg, double elapsed,
                                           float[] xs, float[] ys, float[] widths, float[] heights, float alpha) {
        // Example: xs {10,20}, widths {100,50}, ys {0,11}, heights {9,9} and margin 4. The
        // extremes are x 10..110 and y 0..20, so the field is drawn at (6,-4) with size 108x28.
        if (xs.length == 0) return;
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int k = 0; k < xs.length; k++) {
            x0 = Math.min(x0, xs[k]);
            y0 = Math.min(y0, ys[k]);
            x1 = Math.max(x1, xs[k] + widths[k]);
            y1 = Math.max(y1, ys[k] + heights[k]);
        }
        float m = (float) cfg.getMargin();
        ParticlePainter.draw(g, cfg, elapsed, x0 - m, y0 - m, x1 - x0 + m * 2F, y1 - y0 + m * 2F,
                alpha, particleSeed(cfg));
    }

    /** Seed from particle path and count: same config = same particles. */
    private static long particleSeed(ParticleConfig cfg) {
        // Equal path and count give the same seed, so the field looks the same from frame to
        // frame.
        return cfg.getPath().hashCode() * 31L + cfg.getCount();
    }

    /** Chromatic aberration: 2 tinted copies of the text block (red right, cyan left). */
    private void drawChromaCopies(GuiGraphics g, TextPainter.Style baseStyle,
                                  InlineImageLayout.Result flow, VisualLine vl,
                                  float x, float y, float lineH, float alpha, FontEffect.State fxState) {
        // The copies fade with chromaAlpha and are skipped entirely at 0.01 or below.
        float a = alpha * fxState.chromaAlpha;
        if (a <= 0.01F) return;
        // Glow is removed from the copies, which are drawn with glow and dissolve arguments of 0.
        // Only their offset and tint differ from the main text.
        TextPainter.Style noGlow = TextPainter.withoutGlow(baseStyle); // copies without glow
        for (InlineImageLayout.Piece p : flow.pieces) {
            if (p.isImage() || p.text.isEmpty()) continue;
            float py = y + (lineH - 9 * vl.painter.pxScale) / 2F;
            TextPainter.drawRich(g, noGlow, tinted(p.text, 0xFFFF4040), x + (float) p.offset + fxState.chroma, py, a, 0, 0);
            TextPainter.drawRich(g, noGlow, tinted(p.text, 0xFF3BE8FF), x + (float) p.offset - fxState.chroma, py, a, 0, 0);
        }
    }

    /**
     * Keeps each run's text and flags but replaces every run colour with one ARGB value.
     */
    private static RichText tinted(RichText text, int argb) {
        var runs = new java.util.ArrayList<RichText.Run>();
        for (RichText.Run r : text.runs()) runs.add(new RichText.Run(r.text, argb, r.flags));
        return RichText.of(runs);
    }

    /** Slice of the state array for ONE piece; indices outside the array yield null. */
    private static FontEffect.State.CharState[] sliceStates(FontEffect.State.CharState[] states, int base, int count) {
        // The result always has exactly count entries, so the per-char painter can index it by
        // piece-local position.
        FontEffect.State.CharState[] out = new FontEffect.State.CharState[count];
        for (int i = 0; i < count; i++) {
            int gi = base + i;
            out[i] = states != null && gi >= 0 && gi < states.length ? states[gi] : null;
        }
        return out;
    }

    /**
     * Returns null when the line has no effect. The context carries the unshimmered character
     * count and the painter's base colour.
     */
    private static FontEffect.State sampleFontFx(VisualLine vl, double age, double elapsed) {
        FontEffect fx = vl.fx;
        if (fx == null) return null;
        FontEffect.Context ctx = new FontEffect.Context(age, elapsed, vl.params.seed,
                fx.customParams(), vl.rich.plain().length(), vl.painter.color);
        try {
            return fx.sample(ctx);
        } catch (Throwable ignored) {
            // Any Throwable is caught, so one failing effect cannot abort the frame's remaining
            // draws.
            return null; // a failing effect draws the line without fx state
        }
    }

    /** Motion trail: fading copies of the text block, offset per step. */
    private void drawTrail(GuiGraphics g, TextPainter.Style style, InlineImageLayout.Result flow,
                           VisualLine vl, float x, float y, float lineH, float alpha,
                           FontEffect.State fxState, float glowMult) {
        // Copy t sits t steps from the line, and its alpha is trailAlpha times falloff^(t-1). With
        // alpha 1, trailAlpha 0.6 and falloff 0.5, the copies get 0.6, 0.3, 0.15, 0.075 and so on,
        // stopping once a copy would be 0.01 or less.
        if (fxState.trailCount <= 0) return;
        float base = alpha * fxState.trailAlpha;
        for (int t = 1; t <= fxState.trailCount && base > 0.01F; t++) {
            float a = base * (float) Math.pow(fxState.trailFalloff, t - 1);
            if (a <= 0.01F) break;
            float tx = x + fxState.trailStepX * t, ty = y + fxState.trailStepY * t;
            for (InlineImageLayout.Piece p : flow.pieces) {
                if (p.isImage() || p.text.isEmpty()) continue;
                float px = tx + (float) p.offset;
                float py = ty + (lineH - 9 * vl.painter.pxScale) / 2F;
                // Trail copies are drawn without blur, and their glow is scaled by trailGlow.
                TextPainter.drawRichBlurred(g, style, p.text, px, py, a,
                        glowMult * fxState.trailGlow, vl.params.dissolve, 0F, 0F);
            }
        }
    }

    /** Image piece with complete position handling (own offset + keyframes). */
    private void drawImagePiece(GuiGraphics g, InlineImageLayout.Piece p,
                                float baseX, float baseY, float alpha, double elapsed, float age) {
        InlineImage img = p.image;
        // Pieces without an image or placement, textures that are not valid, and missing frames
        // all draw nothing.
        if (img == null || p.placement == null) return;
        ImageTexture tex = ImageTexture.resolve(img.getPath(), img.getSource());
        if (!tex.isValid()) return;
        // The frame is picked from elapsed time and the image's fps, so animated images stay in
        // step across lines.
        ResourceLocation rl = tex.frameAt(elapsed, img.getFps());
        if (rl == null) return;
        float a = alpha * img.getAlpha();
        ImageSizing.Placement lp = p.placement;
        float x = baseX + (float) lp.offsetX + img.getOffsetX();
        float y = baseY + (float) lp.offsetY + img.getOffsetY();

        // image keyframes: alpha, translation, scale and rotation
        // around the image center
        float kscale = 1F, krot = 0F;
        KeyframeTrack kt = img.getKeyframes();
        if (kt != null && !kt.isEmpty()) {
            KeyframeTrack.State ks = kt.sample(age);
            // The keyframe alpha is clamped to 0..1 before multiplying, and a negative scale is
            // clamped to 0.
            a *= Math.max(0F, Math.min(1F, ks.alpha));
            x += ks.dx;
            y += ks.dy;
            kscale = Math.max(0F, ks.scale);
            krot = ks.rotationDeg;
        }
        if (a <= 0.01F) return;
        // Draw size is at least 1px, and the pivot is the image centre.
        float dw = Math.max(1F, (float) lp.drawW), dh = Math.max(1F, (float) lp.drawH);
        boolean posed = withTransform(g, x + dw / 2F, y + dh / 2F, kscale, krot);
        // The alpha tint must be reset after the blit, or every later draw would inherit it.
        g.m_280246_(1F, 1F, 1F, a);
        g.m_280411_(rl, (int) x, (int) y, (int) dw, (int) dh,
                (float) lp.uOffset, (float) lp.vOffset, Math.max(1, (int) lp.uWidth), Math.max(1, (int) lp.vHeight), p.srcW, p.srcH);
        g.m_280246_(1F, 1F, 1F, 1F); // reset color
        endTransform(g, posed);
    }

    /** Decoration image: motion + anchor positioning relative to target. */
    private void drawDecoration(GuiGraphics g, DecorationEffect d,
                                float tx, float ty, float tw, float th, float alpha,
                                double elapsed, double age) {
        // Decorations with an empty path, an invalid texture or no current frame are skipped.
        if (d == null || d.getPath().isEmpty()) return;
        ImageTexture tex = ImageTexture.resolve(d.getPath(), d.getSource());
        if (!tex.isValid()) return;
        ResourceLocation rl = tex.frameAt(elapsed, d.getFps());
        if (rl == null) return;
        DecorationMotion.State mo = DecorationMotion.evaluate(d, age);
        float a = alpha * mo.alpha;
        if (a <= 0.01F) return;
        // A relative size scales the target box, so width 1.2 on a 100px line gives 120px.
        // Otherwise the value is used as pixels. Either way the minimum is 1.
        float dw = d.isRelativeSize() ? Math.max(1F, d.getWidth() * tw) : Math.max(1F, d.getWidth());
        float dh = d.isRelativeSize() ? Math.max(1F, d.getHeight() * th) : Math.max(1F, d.getHeight());
        // The decoration is anchored inside the target box by reusing the screen anchor helpers
        // with the box size truncated to int.
        float ax = anchorX(d.getAnchor(), (int) tw, dw, 0);
        float ay = anchorY(d.getAnchor(), (int) th, dh, 0);
        float x = tx + ax + d.getOffsetX() + mo.offsetX;
        float y = ty + ay + d.getOffsetY() + mo.offsetY;
        // Motion scale and rotation pivot on the decoration's own centre.
        boolean posed = withTransform(g, x + dw / 2F, y + dh / 2F, mo.scale, mo.rotationDeg);
        g.m_280246_(1F, 1F, 1F, a);
        g.m_280411_(rl, (int) x, (int) y, (int) dw, (int) dh, 0, 0, tex.width(), tex.height(), tex.width(), tex.height());
        g.m_280246_(1F, 1F, 1F, 1F); // reset color
        endTransform(g, posed);
    }

    /** Pushes pivot scale + rotation matrix around (cx,cy): identity = no-op.
     *  Caller must pair this with endTransform(boolean). */
    static boolean withTransform(GuiGraphics g, float cx, float cy, float scale, float rotationDeg) {
        // With identity values nothing is pushed and false is returned, so endTransform knows not
        // to pop.
        if (scale == 1F && rotationDeg == 0F) return false;
        g.m_280168_().m_85836_();
        // Translating to the pivot, scaling and rotating, then translating back makes the
        // transform act around (cx, cy) rather than the origin.
        g.m_280168_().m_252880_(cx, cy, 0);
        if (scale != 1F) g.m_280168_().m_85841_(scale, scale, 1F);
        if (rotationDeg != 0F) g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotationDeg));
        g.m_280168_().m_252880_(-cx, -cy, 0);
        return true;
    }

    /** Pops the matrix entry that withTransform(...) returned true for. */
    static void endTransform(GuiGraphics g, boolean posed) {
        if (posed) g.m_280168_().m_85849_();
    }

    /**
     * Left puts the box at the offset, right aligns its right edge with sw+off, and anything else
     * centres it. With sw=480, w=100 and off 0 that is 0, 380 or 190.
     */
    static float anchorX(Anchor a, int sw, float w, int off) {
        if (a.isLeft()) return off;
        if (a.isRight()) return sw + off - w;
        return sw / 2F + off - w / 2F;
    }

    /**
     * Same rule vertically: top uses the offset, bottom aligns with sh+off, and anything else
     * centres. With sh=270, h=20 and off 0 that is 0, 250 or 125.
     */
    static float anchorY(Anchor a, int sh, float h, int off) {
        if (a.isTop()) return off;
        if (a.isBottom()) return sh + off - h;
        return (sh - h) / 2F + off;
    }

    /** Key from layout + bind target: lines land in one group only when
     *  orientation, anchor, offsets AND spacings match AND they bind to the
     *  same screens. */
    private static LineGrouping.Key keyOf(LayoutConfig layout, String screens) {
        // The anchor is turned into a string with String.valueOf, so a null anchor compares as
        // "null" instead of throwing.
        return new LineGrouping.Key(layout.isVertical(), String.valueOf(layout.getAnchor()),
                layout.getOffsetX(), layout.getOffsetY(),
                layout.getLineSpacing(), layout.getCharSpacing(), screens);
    }

    /** One resolved line, shared by measuring and drawing. */
    private static final class VisualLine {
        final RichText rich;
        final TextPainter.Style painter;
        final RenderParams params;
        final IdleAnimationConfig idle;
        final LayoutConfig layout;
        final LineGrouping.Key key;
        final KeyframeTrack keyframes;
        final ParticleConfig particles;
        final GlowConfig glowEffect;
        final DecorationEffect decoration;
        final java.util.List<String> screens; // null = not bound to a screen
        final FontEffect fx; // null = no font-fx → plain text
        final boolean fxOnly; // fx-only entry with a resolved effect
        final double lineStart; // entry start time for keyframes

        /**
         * The font effect is resolved again from the entry override or the style, independently of
         * the fx-only font lookup in renderLines.
         */
        VisualLine(RichText rich, TextPainter.Style painter, RenderParams params,
                   SubtitleStyleConfig style, SubtitleEntry entry) {
            this.rich = rich;
            this.painter = painter;
            this.params = params;
            String fxId = entry.getFontFxOverride() != null ? entry.getFontFxOverride() : style.getFontFx();
            this.fx = fxId == null || fxId.isEmpty() ? null : FontEffectRegistry.get(fxId);
            // fx-only with a resolved effect: no idle animation, particles,
            // glow effect or decoration
            this.fxOnly = entry.isFxOnly() && this.fx != null;
            this.idle = fxOnly ? null : style.getIdleAnimation();
            int[] pos = entry.getPos();
            // The layout is copied before the CENTER anchor and the pos offsets are applied, so
            // the style's shared layout is not changed for other lines.
            if (pos != null) { // explicit position overrides anchor and offsets
                LayoutConfig l = style.getLayout().copy();
                l.setAnchor(Anchor.CENTER);
                l.setOffsetX(pos[0]);
                l.setOffsetY(pos[1]);
                this.layout = l;
            } else {
                this.layout = style.getLayout();
            }
            java.util.List<String> sc = entry.getScreenBind() != null ? entry.getScreenBind() : style.getScreenBind();
            // An empty bind list or one containing "*" counts as unbound, which keeps such lines
            // groupable with unbound lines.
            this.screens = sc == null || sc.isEmpty() || sc.contains("*") ? null : sc;
            // Screens are joined with commas into the key, so lines group only when their bind
            // lists match in content and order.
            this.key = keyOf(layout, screens == null ? null : String.join(",", screens));
            this.keyframes = style.getKeyframes();
            this.particles = fxOnly ? null : style.getParticles();
            this.glowEffect = fxOnly ? null : style.getGlowEffect();
            this.decoration = fxOnly || style.getDecorateRef().isEmpty()
                    ? null : DecorationRegistry.get(style.getDecorateRef());
            this.lineStart = entry.getStart();
        }

        /** Lays out text and inline images along the line (or column when vertical). */
        InlineImageLayout.Result flow(RichText r, int sw, int sh, boolean vertical) {
            // Metrics give InlineImageLayout text advance and cross sizes in scaled pixels, so
            // images and text share one coordinate system.
            TextPainter.Style p = painter;
            float charH = 9 * p.pxScale;
            float charSpacing = layout.getCharSpacing();
            InlineImageLayout.Metrics m = new InlineImageLayout.Metrics() {
                @Override public double textAdvance(RichText t) {
                    if (vertical) {
                        int chars = t.charCount();
                        // Vertical advance is one row per char without a trailing gap. Four chars
                        // with charH 9 and spacing 1 give 4*10-1=39.
                        return chars <= 0 ? 0 : chars * (charH + charSpacing) - charSpacing;
                    }
                    // Horizontal advance uses the painter's char spacing, which renderLines copied
                    // from this same layout.
                    return TextPainter.measureRich(p.font, t, p.charSpacing) * p.pxScale;
                }
                @Override public double textCross(RichText t) {
                    return vertical ? maxCharWidth(p, t) : charH;
                }
                @Override public int[] imageSource(InlineImage img) {
                    return ImageTexture.sizeOf(img.getPath(), img.getSource());
                }
            };
            return InlineImageLayout.layout(r, m, sw, sh, vertical);
        }

        float lineHeight(InlineImageLayout.Result flow) {
            // At least one scaled glyph height, so a line whose tallest piece is a short image
            // still gets text height.
            return Math.max(9 * painter.pxScale, (float) flow.maxCross);
        }

        /**
         * Measures each code point alone with zero spacing and returns the widest one scaled by
         * pxScale. This value sets a vertical column's cross size.
         */
        static float maxCharWidth(TextPainter.Style p, RichText t) {
            float max = 0F;
            String s = t.plain();
            int i = 0;
            while (i < s.length()) {
                int cp = s.codePointAt(i);
                max = Math.max(max, TextPainter.measure(p.font, new String(Character.toChars(cp)), 0));
                i += Character.charCount(cp);
            }
            return max * p.pxScale;
        }
    }
}
