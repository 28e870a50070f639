// Stand-in for Minecraft 1.20.1's GuiGraphics: only what cinematic_subtitles calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Records what is drawn instead of drawing it: each string and each blit, with its position after
 * the pose transform. {@link #draws()} gives the record, {@link #describe()} prints it one draw a
 * line. Scissor and flush are GL work and do nothing.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Draw> draws = new ArrayList<>();
    private float tintRed = 1F;
    private float tintGreen = 1F;
    private float tintBlue = 1F;
    private float tintAlpha = 1F;

    /**
     * The buffer source is ignored and draws go into the record. The real class batches its draws
     * into this source.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource bufferSource) {
        this.minecraft = minecraft;
    }

    /** GUI width. */
    public int m_280182_() {
        return minecraft.m_91268_().guiWidth();
    }

    /** GUI height. */
    public int m_280206_() {
        return minecraft.m_91268_().guiHeight();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /** Scissor on: GL state, nothing here. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /** Scissor off. */
    public void m_280618_() {
    }

    /** Tint of the following draws. */
    public void m_280246_(float red, float green, float blue, float alpha) {
        // The tint is only stored for later records. The real call sets the shader colour on the
        // render system.
        tintRed = red;
        tintGreen = green;
        tintBlue = blue;
        tintAlpha = alpha;
    }

    /** Flush of deferred buffers: nothing is deferred here. */
    public void m_280262_() {
    }

    /** Draws a string; returns the x where it ends. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // The text is recorded, not drawn. The end x uses the fixed advance of this stub's Font.
        recordText(text, x, y, color, shadow);
        return x + font.m_92895_(text);
    }

    /** Draws a component's text; returns the x where it ends. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        recordText(text.getString(), x, y, color, shadow);
        return x + font.m_92852_(text);
    }

    /** Blits the region (u, v, uWidth, vHeight) of a texture of the given size into a rectangle. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        Vector3f from = transform(x, y);
        Vector3f to = transform(x + width, y + height);
        // Only the UV size is kept, and u, v and the texture size are ignored. The real blit uses
        // them all to pick the sampled region.
        draws.add(new Blit(texture, Math.min(from.x, to.x), Math.min(from.y, to.y), Math.abs(to.x - from.x),
                Math.abs(to.y - from.y), uWidth, vHeight, rgb(tintRed, tintGreen, tintBlue), tintAlpha));
    }

    /** Everything drawn so far, in order. */
    public List<Draw> draws() {
        return List.copyOf(draws);
    }

    /** The record as text, one draw a line. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Draw draw : draws) {
            out.append(draw).append('\n');
        }
        return out.toString();
    }

    private void recordText(String text, int x, int y, int color, boolean shadow) {
        Vector3f at = transform(x, y);
        // the scale is the length of the transformed x unit
        Vector3f unit = transform(x + 1, y).sub(at);
        float alpha = ((color >>> 24) & 0xFF) / 255F * tintAlpha;
        draws.add(new Text(text, at.x, at.y, unit.length(), color & 0xFFFFFF, alpha, shadow));
    }

    private Vector3f transform(float x, float y) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        return matrix.transformPosition(new Vector3f(x, y, 0F));
    }

    private static int rgb(float red, float green, float blue) {
        return channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0F, Math.min(1F, value)) * 255F);
    }

    /** One recorded draw. */
    public sealed interface Draw permits Text, Blit {
    }

    /** A string at its on-screen position, with its scale, RGB colour and alpha. */
    public record Text(String text, float x, float y, float scale, int rgb, float alpha, boolean shadow)
            implements Draw {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "text \"%s\" at (%.1f, %.1f) scale %.2f color #%06X alpha %.2f%s",
                    text, x, y, scale, rgb, alpha, shadow ? " shadow" : "");
        }
    }

    /** A texture rectangle on screen (the box of its transformed corners), its UV size, tint and alpha. */
    public record Blit(ResourceLocation texture, float x, float y, float width, float height,
                       int uWidth, int vHeight, int rgb, float alpha) implements Draw {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "blit %s at (%.1f, %.1f) size %.1fx%.1f uv %dx%d color #%06X alpha %.2f",
                    texture, x, y, width, height, uWidth, vHeight, rgb, alpha);
        }
    }
}
