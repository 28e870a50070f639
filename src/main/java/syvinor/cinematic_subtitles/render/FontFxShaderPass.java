package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvinor.cinematic_subtitles.fontfx.BloomFx;
import syvinor.cinematic_subtitles.fontfx.FontEffect;
import syvinor.cinematic_subtitles.fontfx.FontFxLoader;
import syvinor.cinematic_subtitles.fontfx.GlitchShiftFx;

/**
 * Shader-driven post FX for {@link FontEffect}s. The subtitle text is first
 * captured (white, chroma 0) into an offscreen buffer; the {@code fontfx_post}
 * core shader then composites that capture onto the screen, driven by uniforms
 * for chroma, tearing, jitter, flicker and bloom.
 *
 * Defensive: if the core shader can't be loaded, or any render step throws,
 * {@link #broken} is latched and {@link #available} returns false so the caller
 * uses the CPU fallback.
 */
@OnlyIn(Dist.CLIENT)
public final class FontFxShaderPass {
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/FontFxShader");
    public static final ResourceLocation PROGRAM = new ResourceLocation("cinematic_subtitles", "fontfx_post");
    /** The outer quad is padded so bloom can spread beyond the text. */
    private static final float PAD = 24.0F;

    private static ShaderInstance shader;
    private static RenderTarget buffer;
    private static boolean broken = false;

    private FontFxShaderPass() {}

    public static void registerShader(RegisterShadersEvent event) {
        // Each registration clears the latch and the old instance, so a shader reload gets a fresh
        // attempt even after an earlier failure.
        shader = null;
        broken = false;
        try {
            // The shader field is set only by this callback; until it runs, available() returns
            // false.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), PROGRAM,
                    DefaultVertexFormat.f_85818_), instance -> shader = instance);
        } catch (Exception e) {
            broken = true;
            LOGGER.error("Failed to load core shader {} ; font fx shader path disabled, CPU fallback in use",
                    PROGRAM, e);
        }
    }

    public static boolean available() {
        return !broken && shader != null;
    }

    /**
     * Capture the text into the offscreen buffer, then composite it onto the
     * screen with the FX shader. Does nothing when the shader path is broken,
     * the line is (nearly) transparent or there is no effect; a missing shader
     * or a failing pass disables the shader path.
     */
    public static void render(GuiGraphics graphics, TextPainter.Style painter, InlineImageLayout.Result flow,
                          float x, float y, float width, float height, float alpha, double ageSeconds,
                          double elapsedSeconds, FontEffect fx, FontEffect.State state) {
        // Lines at or below 0.02 alpha return without touching the latch, so a fade-out never
        // disables the shader path.
        if (broken || alpha <= 0.02F || fx == null) {
            return;
        }
        // Reaching here with no shader means registration never delivered one; this is latched
        // like a failure until the next registration.
        if (shader == null) {
            broken = true;
            LOGGER.warn("Core shader {} is not registered; font fx shader path disabled, CPU fallback in use",
                    PROGRAM);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            run(mc, graphics, painter, flow, x, y, width, height, alpha, ageSeconds, elapsedSeconds, fx, state);
        } catch (Throwable t) {
            broken = true;
            LOGGER.error("Font fx shader pass failed; disabling shader path (CPU fallback)", t);
        }
    }

    private static void run(Minecraft mc, GuiGraphics graphics, TextPainter.Style painter,
                        InlineImageLayout.Result flow, float x, float y, float width, float height, float alpha,
                        double ageSeconds, double elapsedSeconds, FontEffect fx, FontEffect.State state) {
        // Clamped to at least 1 so the buffer is never smaller than the GUI-space region.
        float guiScale = Math.max(1.0F, (float) mc.m_91268_().m_85449_());
        // 1) capture region: the text rect plus PAD on every side for bloom, in GUI coords
        float regionW = width + PAD * 2.0F;
        float regionH = height + PAD * 2.0F;
        // Buffer size is the padded region in pixels, at least 8 per side. Example: width 200,
        // height 9 and GUI scale 2 give a 248 x 57 region and a 496 x 114 buffer.
        int bufW = Math.max(8, (int) Math.ceil(regionW * guiScale));
        int bufH = Math.max(8, (int) Math.ceil(regionH * guiScale));
        // 2) (re)allocate the offscreen buffer to match; bilinear filtering
        ensureBuffer(bufW, bufH);
        RenderTarget main = mc.m_91385_();
        // Copied because the projection is replaced for the capture and has to be put back in step
        // 4.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        // 3) CAPTURE the text into the cleared buffer
        buffer.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        buffer.m_83954_(false);
        buffer.m_83947_(true);
        RenderSystem.getModelViewStack().m_85836_();
        RenderSystem.getModelViewStack().m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Maps GUI units 0..regionW and 0..regionH onto the buffer with y growing downward, so
        // text is captured at on-screen scale whatever the buffer's pixel size.
        RenderSystem.setProjectionMatrix(new Matrix4f().ortho2D(0.0F, regionW, regionH, 0.0F),
                VertexSorting.f_276633_);
        // A fresh GuiGraphics, so the capture ignores the caller's pose and the text lands at PAD
        // inside the region.
        GuiGraphics captureGraphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        float cx = PAD;
        // vertically centre the 9px line (scaled) inside the padded region
        float cy = PAD + (height - 9.0F * painter.pxScale) / 2.0F;
        for (InlineImageLayout.Piece piece : flow.pieces) {
            // Only text pieces are captured; inline images are not run through the FX.
            if (piece.isImage() || piece.text.isEmpty()) {
                continue;
            }
            TextPainter.drawRich(captureGraphics, painter, piece.text, cx + (float) piece.offset, cy, 1.0F, 1.0F, 0.0F);
        }
        // flush the rich text before switching back to the main target
        mc.m_91269_().m_110104_().m_109911_();
        // 4) RESTORE the main target and the matrices
        main.m_83947_(true);
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(savedProj, savedSorting);
        // 5) uniforms: glitch / bloom parameters from fx and state
        applyUniforms(fx, state, ageSeconds, elapsedSeconds, bufW, bufH, alpha);
        // 6) COMPOSITE: program on, bind the buffer colour, draw one textured quad over the padded rect
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, buffer.m_83975_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        // The quad grows by PAD on each side, matching the captured region.
        float x0 = x - PAD;
        float y0 = y - PAD;
        float x1 = x + width + PAD;
        float y1 = y + height + PAD;
        addQuad(bb, pose, x0, y0, x1, y1, 0.0F, 0.0F, 1.0F, 1.0F, alpha);
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.setShaderTexture(0, 0);
    }

    /**
     * The buffer only grows: a request no larger than the current size keeps it, and only a larger
     * width or height replaces it.
     */
    private static void ensureBuffer(int bufW, int bufH) {
        if (buffer == null) {
            buffer = new MainTarget(bufW, bufH);
            buffer.m_83936_(9729); // GL_LINEAR
        } else if (buffer.f_83915_ < bufW || buffer.f_83916_ < bufH) {
            buffer.m_83930_();
            buffer = new MainTarget(bufW, bufH);
            buffer.m_83936_(9729); // GL_LINEAR
        }
    }

    private static void applyUniforms(FontEffect fx, FontEffect.State state, double age, double elapsed,
            int bufW, int bufH, float alpha) {
        float burst = 0.0F;
        float chroma = 0.0F;
        float tearPx = 0.0F;
        // With neither glitch nor bloom fx, these defaults are sent unchanged: tear window 0.07
        // and bloom radius 7 at zero strength.
        float tearWindow = 0.07F;
        float jitter = 0.0F;
        float flicker = 0.0F;
        float bloom = 0.0F;
        float bloomRadius = 7.0F;
        // A file preset's wrapper carries the parameters of the effect it wraps.
        FontEffect inner = FontFxLoader.unwrap(fx);
        if (inner instanceof GlitchShiftFx glitch) {
            burst = (float) glitch.envelopeAt(age);
            chroma = (float) glitch.chroma();
            tearPx = (float) glitch.tearPx();
            tearWindow = (float) glitch.tearWindow();
            jitter = (float) glitch.jitter();
            flicker = (float) glitch.flicker();
        } else if (inner instanceof BloomFx bloomFx) {
            bloom = (float) bloomFx.strength();
            bloomRadius = (float) bloomFx.radius();
            // A non-null state overrides the effect's own strength and radius, with the radius
            // clamped to at least 1.
            if (state != null) {
                bloom = state.bloomStrength;
                bloomRadius = Math.max(1.0F, state.bloomRadius);
            }
            if (bloomFx.chroma() > 0.0) {
                chroma = (float) bloomFx.chroma();
            }
        }
        // the effect state's chroma stacks with max
        if (state != null) {
            chroma = Math.max(chroma, state.chroma);
        }
        ShaderInstance s = shader;
        s.m_173356_("Time").m_5985_((float) elapsed);
        s.m_173356_("InSize").m_7971_(bufW, bufH);
        s.m_173356_("Burst").m_5985_(burst);
        s.m_173356_("Chroma").m_5985_(chroma);
        s.m_173356_("TearPx").m_5985_(tearPx);
        s.m_173356_("TearWindow").m_5985_(tearWindow);
        s.m_173356_("Jitter").m_5985_(jitter);
        s.m_173356_("Flicker").m_5985_(flicker);
        // Stable per effect id. The remainder lies in -976..976, so the seed is 0.5..976.5 and
        // Math.abs never sees Integer.MIN_VALUE.
        s.m_173356_("Seed").m_5985_(Math.abs(fx.id().hashCode() % 977) + 0.5F);
        // Bloom strength is scaled by alpha so the glow fades together with the line.
        s.m_173356_("BloomStrength").m_5985_(bloom * alpha);
        s.m_173356_("BloomRadius").m_5985_(bloomRadius);
        s.m_173356_("AlphaMult").m_5985_(alpha);
    }

    private static void addQuad(BufferBuilder bb, Matrix4f pose, float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1, float alpha) {
        // Corners go top-left, bottom-left, bottom-right, top-right, each with its matching UV.
        put(bb, pose, x0, y0, u0, v0, alpha);
        put(bb, pose, x0, y1, u0, v1, alpha);
        put(bb, pose, x1, y1, u1, v1, alpha);
        put(bb, pose, x1, y0, u1, v0, alpha);
    }

    private static void put(BufferBuilder bb, Matrix4f pose, float x, float y, float u, float v, float alpha) {
        // Positions go through the caller's pose, so the composite follows the GUI transform even
        // though the capture did not.
        Vector3f p = pose.transformPosition(new Vector3f(x, y, 0.0F), new Vector3f());
        bb.m_5483_(p.x(), p.y(), p.z());
        bb.m_85950_(1.0F, 1.0F, 1.0F, alpha);
        bb.m_7421_(u, v);
        bb.m_5752_();
    }
}
