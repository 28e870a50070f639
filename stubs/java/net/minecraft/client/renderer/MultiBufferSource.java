// Stand-in for Minecraft 1.20.1's buffer source: only what cinematic_subtitles calls.
package net.minecraft.client.renderer;

/** Batches of geometry; nothing is batched here. */
public class MultiBufferSource {
    /** Ends the batch: draws nothing. */
    public void m_109911_() {
    }
}
