// Stand-in for Blaze3D's GlStateManager (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.platform;

/** GL state: nothing is done. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _bindTexture(int texture) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public enum SourceFactor {
        SRC_ALPHA
    }

    public enum DestFactor {
        ONE
    }
}
