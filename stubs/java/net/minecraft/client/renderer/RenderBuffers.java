// Stand-in for Minecraft 1.20.1's render buffers: only what cinematic_subtitles calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource bufferSource = new MultiBufferSource();

    public MultiBufferSource m_110104_() {
        return bufferSource;
    }
}
