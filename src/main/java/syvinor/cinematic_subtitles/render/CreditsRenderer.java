/*
 * Draws a scrolling credits roll for a subtitle instance on each frame. `render` draws the
 * background first and then sets an optional clip. Particles go behind or in front of the content.
 * The credit items are laid out fresh from the config by `CreditsLayout` and wrapped as
 * `Element`s. They rise by elapsed time multiplied by scroll speed. Each element gets its entry
 * animation, idle effect, keyframes and glow before it is painted, and overlays come after the
 * content. The end behaviour decides whether the scroll wraps, holds, or marks the instance
 * complete.
 */
package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import syvinor.cinematic_subtitles.animation.AnimationPhase;
import syvinor.cinematic_subtitles.animation.AnimationRegistry;
import syvinor.cinematic_subtitles.animation.IdleAnimation;
import syvinor.cinematic_subtitles.animation.RenderParams;
import syvinor.cinematic_subtitles.animation.SubtitleAnimation;
import syvinor.cinematic_subtitles.config.Anchor;
import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.GlowConfig;
import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.config.KeyframeTrack;
import syvinor.cinematic_subtitles.config.OverlayImage;
import syvinor.cinematic_subtitles.config.ParticleConfig;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;
import syvinor.cinematic_subtitles.subtitle.SubtitleInstance;
import syvinor.cinematic_subtitles.text.InlineColorParser;
import syvinor.cinematic_subtitles.text.RichText;

public final class CreditsRenderer {

    /**
     * One fixed entry is handed to every entry animation, because credit lines have no
     * `SubtitleEntry` of their own.
     */
    private static final SubtitleEntry DUMMY_ENTRY = new SubtitleEntry(0, 1, "");

    private CreditsRenderer() {
    }

    /**
     * Does nothing when the instance has no credits config. Remote credit data is requested before
     * the layout is built from the config.
     */
    public static void render(GuiGraphics g, SubtitleInstance instance, String lang) {
        CreditsConfig credits = instance.getCredits();
        if (credits == null) {
            return;
        }
        CreditsRemoteLoader.ensureLoaded(credits);
        int sw = g.m_280182_();
        int sh = g.m_280206_();
        float time = (float) instance.getElapsed();
        double elapsedSec = instance.getElapsed();
        float sceneAlpha = instance.getInterruptAlpha();

        drawBackground(g, credits, sw, sh, elapsedSec);

        boolean clipped = credits.isClipEnabled();
        if (clipped) {
            // A negative clip coordinate counts back from the right or bottom edge, so `clipX`
            // -100 on a width of 800 gives a left edge of 700.
            int cx1 = credits.getClipX() >= 0 ? credits.getClipX() : sw + credits.getClipX();
            int cy1 = credits.getClipY() >= 0 ? credits.getClipY() : sh + credits.getClipY();
            // The clip's far edges are capped at the screen size here, and its start is floored at
            // 0 in the call below.
            int cx2 = Math.min(sw, cx1 + credits.getClipW());
            int cy2 = Math.min(sh, cy1 + credits.getClipH());
            g.m_280588_(Math.max(0, cx1), Math.max(0, cy1), cx2, cy2);
        }

        ParticleConfig particles = credits.getParticles();
        if (particles != null && !particles.isFront()) {
            drawParticles(g, particles, elapsedSec, sw, sh, sceneAlpha);
        }

        // Elements are rebuilt from the config on every frame, so config changes show up without
        // any cached state.
        List<Element> elements = buildElements(credits, sw, sh);
        // With nothing to lay out, the clip opened above must still be closed. After 2 seconds of
        // emptiness the instance asks to complete, so an empty roll does not hang forever.
        if (elements.isEmpty()) {
            if (clipped) {
                g.m_280618_();
            }
            if (instance.getElapsed() > 2.0) {
                instance.requestComplete();
            }
            return;
        }

        // This is the lowest bottom edge of any item, not a sum of heights, so overlapping items
        // do not inflate the travel.
        float contentHeight = 0;
        for (Element el : elements) {
            contentHeight = Math.max(contentHeight, el.item.y + el.item.height);
        }
        float scale = (float) credits.getScale();
        // The roll must travel the content, one screen height and the scaled top and bottom
        // padding: 500 + 480 + (10 + 20) * 1.5 = 1025 px.
        float totalTravel = contentHeight + sh + (credits.getPaddingTop() + credits.getPaddingBottom()) * scale;
        // The speed is floored at 1, so the scroll always advances and a zero speed cannot freeze
        // the roll.
        float speed = Math.max(1, credits.getScrollSpeed());
        float scroll = time * speed;
        // In LOOP mode the scroll wraps back to the start. The `> 1` guard keeps the modulo away
        // from a zero or near-zero travel.
        if (credits.getEndBehavior() == CreditsConfig.EndBehavior.LOOP && totalTravel > 1) {
            scroll = scroll % totalTravel;
        }
        // HOLD stops rising once the content's bottom edge, plus the bottom padding, is in view.
        if (credits.getEndBehavior() == CreditsConfig.EndBehavior.HOLD) {
            scroll = Math.min(scroll, contentHeight + (credits.getPaddingTop() + credits.getPaddingBottom()) * scale);
        }
        // At scroll 0 the content sits just below the screen. With height 480, top padding 10 and
        // scale 1.5, `topStart` is 495, and it then falls by `speed` pixels per second.
        float topStart = sh + credits.getPaddingTop() * scale - scroll;

        for (Element el : elements) {
            float drawY = topStart + el.item.y;
            // Elements more than 40 px outside the screen are skipped, and the margin lets partly
            // visible or offset lines still draw.
            if (drawY > sh + 40 || drawY + el.item.height < -40) {
                continue;
            }
            // Seconds since the element's top crossed the bottom edge. With height 480, `drawY`
            // 380 and speed 50, that is 2 s. The value is negative before the element enters, and
            // `clamp` then turns its progress into 0.
            float ageSec = (sh - drawY) / Math.max(1f, credits.getScrollSpeed());
            RenderParams p = new RenderParams();
            SubtitleStyleConfig style = el.style;
            if (style != null) {
                SubtitleAnimation anim = AnimationRegistry.get(
                        style.getEntryAnimation(), AnimationPhase.ENTRY);
                if (anim != null && anim.getDuration() > 0) {
                    // The duration is in milliseconds. For a 500 ms animation and an age of 0.25
                    // s, the progress is 0.5. Once the progress reaches 1 the animation is no
                    // longer applied, and `p` keeps its defaults.
                    float progress = ageSec / (anim.getDuration() / 1000f);
                    if (progress < 1f) {
                        anim.apply(clamp(progress), DUMMY_ENTRY, el.plain(), p);
                    }
                }
            }

            IdleAnimationConfig idle = style == null ? null : style.getIdleAnimation();
            IdleAnimation.Effect fx = IdleAnimation.evaluate(idle, elapsedSec);
            // Scene fade, entry animation and idle effect multiply together, so any one of them at
            // 0 hides the line.
            float alpha = sceneAlpha * p.alpha * fx.alpha;

            // This is the same age floored at 0, so keyframe tracks are sampled from their start
            // until the line enters.
            float ageFromBottom = Math.max(0f, (sh - drawY) / Math.max(1f, credits.getScrollSpeed()));
            KeyframeTrack kfTrack = style == null ? null : style.getKeyframes();
            KeyframeTrack.State kf = kfTrack == null ? null : kfTrack.sample(ageFromBottom);
            float kdx = kf == null ? 0f : kf.dx;
            float kdy = kf == null ? 0f : kf.dy;
            float kscale = kf == null ? 1f : Math.max(0f, kf.scale);
            float krot = kf == null ? 0f : kf.rotationDeg;
            alpha *= kf == null ? 1f : kf.alpha;

            // Images take a separate path with their own placement and do not use the text anchor
            // or glow.
            if (el.item.isImage()) {
                drawInlineImage(g, el, topStart + el.item.y, sw, alpha, elapsedSec,
                        ageFromBottom, kdx, kdy, kscale, krot);
                continue;
            }

            RichText toDraw = IdleAnimation.applyShimmer(el.rich, idle, elapsedSec);
            TextPainter.Style drawStyle = el.painter;
            float glowMult = p.glowMultiplier;
            GlowConfig glowCfg = style == null ? null : style.getGlowEffect();
            // The shared painter is copied before it is changed, so turning glow on here never
            // leaks into the cached `Element` for later frames. The glow strength is scaled by the
            // config's time curve, evaluated in milliseconds.
            if (glowCfg != null && glowCfg.isEnabled()) {
                drawStyle = el.painter.copy();
                drawStyle.glow = true;
                drawStyle.glowColor = glowCfg.getColorArgb();
                drawStyle.glowRadius = Math.max(1, glowCfg.getRadius());
                drawStyle.oldGlow = drawStyle.oldGlow || glowCfg.isOldGlow();
                glowMult *= (float) glowCfg.evaluate(elapsedSec * 1000.0);
            }
            // The horizontal position starts from the anchor and the line's measured width, then
            // adds the layout offset, animation, idle and keyframe offsets.
            float x = SubtitleRenderer.anchorX(style.getLayout().getAnchor(),
                    sw, el.width(), style.getLayout().getOffsetX()) + p.offsetX + fx.offsetX + kdx;
            float y = drawY + style.getLayout().getOffsetY() + p.offsetY + fx.offsetY + kdy;

            // The transform pivots on the line's centre, so keyframe scale and rotation happen in
            // place.
            float cx = x + el.width() / 2f;
            float cy = y + el.item.height / 2f;
            // The flag from `withTransform` is passed back to `endTransform`, so the two calls
            // always pair up.
            boolean posed = SubtitleRenderer.withTransform(g, cx, cy, kscale, krot);
            TextPainter.drawRich(g, drawStyle, toDraw, x, y, alpha, glowMult, p.dissolve);
            SubtitleRenderer.endTransform(g, posed);
        }

        // Overlays are drawn over the scrolling content but under front particles, and still
        // inside the clip.
        drawOverlays(g, credits, instance, topStart, sw, sh, sceneAlpha, elapsedSec);

        if (particles != null && particles.isFront()) {
            drawParticles(g, particles, elapsedSec, sw, sh, sceneAlpha);
        }

        // Closes the clip only after everything that should be clipped, front particles included,
        // has been drawn.
        if (clipped) {
            g.m_280618_();
        }

        // LOOP wraps and HOLD stays until stopped, so only STOP ends the roll here.
        if (credits.getEndBehavior() == CreditsConfig.EndBehavior.STOP && scroll > totalTravel) {
            instance.requestComplete();
        }
    }

    /**
     * The layout gets a line height per style, image sizes from the textures, and a type lookup
     * that yields null for unknown names. Each resulting item is then wrapped with its scale.
     */
    private static List<Element> buildElements(CreditsConfig credits, int sw, int sh) {
        double scale = credits.getScale();
        List<CreditsLayout.Item> items = CreditsLayout.build(credits, sw, sh,
                style -> {
                    Font raw = SubtitleFonts.resolve(style.getFont());
                    double devScale = TextPainter.Style.from(style.getFont(), raw).pxScale;
                    // 9 px is the base line height of a Minecraft font
                    return 9.0 * devScale * scale;
                },
                ImageTexture::sizeOf,
                n -> SubtitleTypeRegistry.contains(n) ? SubtitleTypeRegistry.get(n) : null,
                scale,
                credits::decorateTitle);
        List<Element> out = new ArrayList<>(items.size());
        for (CreditsLayout.Item item : items) {
            out.add(new Element(item, scale));
        }
        return out;
    }

    private static void drawParticles(GuiGraphics g, ParticleConfig cfg, double elapsedSec,
                                      int sw, int sh, float sceneAlpha) {
        float m = (float) cfg.getMargin();
        // The seed comes only from the path and the count, so an unchanged config gives the same
        // particle pattern on every frame.
        long seed = cfg.getPath().hashCode() * 31L + cfg.getCount();
        // The particle area is grown by the margin on every side, so particles can enter and leave
        // beyond the screen edges.
        ParticlePainter.draw(g, cfg, elapsedSec, -m, -m, sw + m * 2, sh + m * 2, sceneAlpha, seed);
    }

    /**
     * Returns without drawing when the item has no image or placement, the texture is invalid, or
     * no frame exists for the time.
     */
    private static void drawInlineImage(GuiGraphics g, Element el, float y, int sw,
                                        float elementAlpha, double elapsedSec, float ageSec,
                                        float kdx, float kdy, float kscale, float krot) {
        CreditsLayout.Item item = el.item;
        InlineImage image = item.image;
        if (image == null || item.placement == null) {
            return;
        }
        ImageTexture texture = ImageTexture.resolve(image.getPath());
        if (!texture.isValid()) {
            return;
        }
        ResourceLocation loc = texture.frameAt(elapsedSec, image.getFps());
        if (loc == null) {
            return;
        }
        float alpha = elementAlpha * image.getAlpha();
        ImageSizing.Placement p = item.placement;
        // Layout placement offsets, the image's own offsets and the style keyframe offsets are all
        // added together.
        float x = SubtitleRenderer.anchorX(image.getAlign(), sw, (float) p.boxW, image.getOffsetX())
                + (float) p.offsetX + kdx;
        float drawY = y + (float) p.offsetY + image.getOffsetY() + kdy;
        KeyframeTrack track = image.getKeyframes();
        // The image's own keyframes stack on the style's keyframes: alpha is clamped to 0–1 and
        // multiplied, offsets are added, scale is multiplied and rotation is added.
        if (track != null && !track.isEmpty()) {
            KeyframeTrack.State s = track.sample(ageSec);
            alpha *= Math.max(0f, Math.min(1f, s.alpha));
            x += s.dx;
            drawY += s.dy;
            kscale *= Math.max(0f, s.scale);
            krot += s.rotationDeg;
        }
        // Near-invisible images are skipped, as are images faded out by keyframes.
        if (alpha <= 0.01f) {
            return;
        }
        float cx = x + (float) p.drawW / 2f;
        float cy = drawY + (float) p.drawH / 2f;
        boolean posed = SubtitleRenderer.withTransform(g, cx, cy, kscale, krot);
        // The alpha call before the draw is reset with all ones after it, so the draws that follow
        // start from full values again.
        g.m_280246_(1f, 1f, 1f, alpha);
        g.m_280411_(loc, (int) x, (int) drawY, Math.max(1, (int) p.drawW), Math.max(1, (int) p.drawH),
                (float) p.uOffset, (float) p.vOffset,
                Math.max(1, (int) p.uWidth), Math.max(1, (int) p.vHeight),
                item.srcW, item.srcH);
        g.m_280246_(1f, 1f, 1f, 1f);
        SubtitleRenderer.endTransform(g, posed);
    }

    /**
     * The background fills the screen according to the configured fit and is not clipped, because
     * it is drawn before the clip is set. A blank path skips it.
     */
    private static void drawBackground(GuiGraphics g, CreditsConfig credits, int sw, int sh, double elapsedSec) {
        if (credits.getBackgroundImage().isBlank()) {
            return;
        }
        ImageTexture texture = ImageTexture.resolve(credits.getBackgroundImage());
        if (!texture.isValid()) {
            return;
        }
        ResourceLocation loc = texture.frameAt(elapsedSec, 0.0);
        if (loc == null) {
            return;
        }
        // A temporary image spec sized to the screen lets `ImageSizing` apply the same fit rules
        // as inline images.
        InlineImage spec = new InlineImage();
        spec.setWidth(Integer.toString(sw));
        spec.setHeight(Integer.toString(sh));
        spec.setFit(credits.getBackgroundFit());
        ImageSizing.Placement p = ImageSizing.resolve(spec, sw, sh, texture.width(), texture.height());
        g.m_280411_(loc, (int) p.offsetX, (int) p.offsetY,
                Math.max(1, (int) p.drawW), Math.max(1, (int) p.drawH),
                (float) p.uOffset, (float) p.vOffset,
                Math.max(1, (int) p.uWidth), Math.max(1, (int) p.vHeight),
                texture.width(), texture.height());
    }

    /**
     * An overlay marked as following the scroll uses the content top as its vertical base. Others
     * are anchored to the screen.
     */
    private static void drawOverlays(GuiGraphics g, CreditsConfig credits, SubtitleInstance instance,
                                     float contentTop, int sw, int sh, float sceneAlpha, double elapsedSec) {
        if (credits.getOverlayImages().isEmpty()) {
            return;
        }
        float elapsedMs = (float) (elapsedSec * 1000.0);
        for (OverlayImage ov : credits.getOverlayImages()) {
            if (ov.getPath().isBlank()) {
                continue;
            }
            ImageTexture texture = ImageTexture.resolve(ov.getPath());
            if (!texture.isValid()) {
                continue;
            }
            ResourceLocation loc = texture.frameAt(elapsedSec, 0.0);
            if (loc == null) {
                continue;
            }
            // A width or height of 0 or less falls back to the texture's own size.
            int w = ov.getWidth() > 0 ? ov.getWidth() : texture.width();
            int h = ov.getHeight() > 0 ? ov.getHeight() : texture.height();
            Anchor anchor = ov.getAnchor();
            float x = SubtitleRenderer.anchorX(anchor, sw, w, ov.getOffsetX());
            float y = ov.isFollowScroll()
                    ? contentTop + ov.getOffsetY()
                    : SubtitleRenderer.anchorY(anchor, sh, h, ov.getOffsetY());
            float alpha = sceneAlpha;
            if (ov.getEntryDuration() > 0) {
                // Overlays fade in linearly over their entry time. With 500 ms, the alpha is half
                // at 250 ms and full from 500 ms on.
                alpha *= Math.min(1f, elapsedMs / ov.getEntryDuration());
            }
            if (alpha <= 0.01f) {
                continue;
            }
            g.m_280246_(1f, 1f, 1f, alpha);
            // The whole texture is stretched into the w×h box, and no fit or cropping is applied.
            g.m_280411_(loc, (int) x, (int) y, w, h, 0f, 0f, texture.width(), texture.height(),
                    texture.width(), texture.height());
            g.m_280246_(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Limits entry progress to 0–1, so the animations only see valid values.
     */
    private static float clamp(float p) {
        return p < 0f ? 0f : Math.min(1f, p);
    }

    /**
     * Caches the per-item font style, the parsed rich text and its plain form. For image items
     * these are null or empty.
     */
    private static final class Element {
        final CreditsLayout.Item item;
        final RichText rich;
        final String plain;
        final SubtitleStyleConfig style;
        final TextPainter.Style painter;

        Element(CreditsLayout.Item item, double scale) {
            this.item = item;
            if (item.isImage()) {
                this.style = null;
                this.painter = null;
                this.rich = null;
                this.plain = "";
            } else {
                this.style = item.style;
                Font raw = SubtitleFonts.resolve(item.style.getFont());
                this.painter = TextPainter.Style.from(item.style.getFont(), raw);
                // Multiplies the font's pixel scale by the credits scale, so the text grows with
                // the layout spacing.
                this.painter.pxScale *= (float) scale;
                // Inline colour tags are parsed against the style's base colour and the tags it
                // defines.
                this.rich = InlineColorParser.parse(item.text, painter.color,
                        item.style == null ? null : item.style.getColorTags());
                this.plain = rich.plain();
            }
        }

        String plain() {
            return plain;
        }

        /**
         * The text width is measured again on every call from the cached rich text. Images use the
         * placement box width.
         */
        float width() {
            if (item.isImage()) {
                return (float) item.placement.boxW;
            }
            return TextPainter.measureRich(painter.font, rich, painter.charSpacing) * painter.pxScale;
        }
    }
}
