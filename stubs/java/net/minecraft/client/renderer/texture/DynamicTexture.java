// Stand-in for Minecraft 1.20.1's DynamicTexture: only what cinematic_subtitles calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory; keeps the image until closed. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage image;

    public DynamicTexture(NativeImage image) {
        // Nothing is uploaded here. The real constructor uploads the image to the GPU.
        this.image = image;
    }

    /** The image, or null once closed. */
    public NativeImage image() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
