/*
 * Draws a particle effect over a backing area. It resolves the configured image, takes one frame
 * at the elapsed time and asks ParticleField.simulate for particle states. It then draws that
 * frame once per particle as a tinted square scaled to the particle's size. The additive blend
 * mode and the colour set for each particle are global, so both are restored after the loop.
 */
package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import syvinor.cinematic_subtitles.config.FontConfig;
import syvinor.cinematic_subtitles.config.ParticleConfig;

/**
 * 背板粒子特效渲染。把 {@link ParticleField} 的模拟结果按配置逐个绘制。
 *
 * <p>每粒子走 {@code blit}，并用 {@code setColor} 染色、乘 alpha。
 * 加法层用 blendFunc 全局切换，结束后立即复位。</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ParticlePainter {

    private ParticlePainter() {
    }

    /**
     * @param elapsedSeconds 该特效启用后的经过秒数
     * @param areaX/areaY/areaW/areaH 背板区域（粒子散布于其内）
     * @param colorAlpha 图层不透明度（0~1）
     * @param seed       随机种子
     */
    public static void draw(GuiGraphics graphics, ParticleConfig cfg, double elapsedSeconds, float areaX, float areaY,
                            float areaW, float areaH, float colorAlpha, long seed) {
        // Layer opacity of 0.01 or less draws nothing, which matches the per-particle cutoff
        // below.
        if (cfg == null || !cfg.isEnabled() || colorAlpha <= 0.01F) {
            return;
        }
        ImageTexture tex = ImageTexture.resolve(cfg.getPath(), cfg.getSource());
        if (!tex.isValid()) {
            return;
        }
        ResourceLocation frame = tex.frameAt(elapsedSeconds, 0);
        if (frame == null) {
            return;
        }
        List<ParticleField.Particle> particles = ParticleField.simulate(cfg, elapsedSeconds, areaX, areaY, areaW, areaH, seed);
        if (particles.isEmpty()) {
            return;
        }

        // Only the RGB bytes of the tint are used; alpha comes from the particle and the layer. A
        // normalized tint of 0xFFFF8000 gives 1, about 0.502 and 0.
        int tintArgb = FontConfig.normalizeArgb(FontConfig.parseColor(cfg.getTint()));
        float tr = ((tintArgb >> 16) & 0xFF) / 255f;
        float tg = ((tintArgb >> 8) & 0xFF) / 255f;
        float tb = (tintArgb & 0xFF) / 255f;
        int w = tex.width();
        int h = tex.height();
        boolean additive = cfg.isAdditive();
        boolean spin = Math.abs(cfg.getSpin()) > 0.001;

        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        }
        for (ParticleField.Particle p : particles) {
            float a = p.alpha * colorAlpha;
            // Particles whose size sits at simulate's 0.5 floor are skipped here as well.
            if (a <= 0.01F || p.size <= 0.5F) {
                continue;
            }
            // posed records whether m_85836_ ran, so m_85849_ is called only to match it.
            boolean posed = false;
            if (spin) {
                // 绕粒子中心旋转
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(p.x, p.y, 0f);
                graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(p.rotationDeg));
                graphics.m_280168_().m_252880_(-p.x, -p.y, 0f);
                posed = true;
            }
            graphics.m_280246_(tr, tg, tb, Math.min(1f, a));
            // A size of 7.6 gives half 3 and a 7×7 square whose corner is the truncated centre
            // minus 3.
            int half = (int) (p.size / 2f);
            int dx = (int) p.x - half;
            int dy = (int) p.y - half;
            graphics.m_280411_(frame, dx, dy, Math.max(1, (int) p.size), Math.max(1, (int) p.size), 0F, 0F, w, h, w, h);
            if (posed) {
                graphics.m_280168_().m_85849_();
            }
        }
        // Resets the colour to opaque white so that whatever is drawn next is not tinted.
        graphics.m_280246_(1f, 1f, 1f, 1f);
        if (additive) {
            RenderSystem.defaultBlendFunc();
        }
    }
}
