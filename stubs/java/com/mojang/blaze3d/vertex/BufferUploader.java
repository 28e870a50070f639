// Stand-in for Blaze3D's BufferUploader (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    /** Draws a batch with the current shader: nothing is drawn. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
