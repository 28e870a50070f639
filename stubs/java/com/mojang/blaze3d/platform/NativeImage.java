// Stand-in for Blaze3D's NativeImage (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Pixels of a decoded image, ARGB, kept until closed. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    private NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Decodes an encoded image (PNG and the other formats ImageIO reads). */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Pixels are kept as ARGB ints on the Java heap, unlike Blaze3D, which keeps RGBA bytes in
        // native memory.
        return new NativeImage(width, height, image.getRGB(0, 0, width, height, null, 0, width));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** ARGB pixel at (x, y). */
    public int pixel(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        return pixels[y * width + x];
    }

    @Override
    public void close() {
        pixels = null;
    }
}
