// Stand-in for Minecraft 1.20.1's AbstractTexture: only what cinematic_subtitles calls.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture with a unique id above 0. */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * The id is counted at construction. The real id is a GL texture made on first request.
     */
    private final int id = NEXT_ID.getAndIncrement();

    /** The texture id. */
    public int m_117963_() {
        return id;
    }

    @Override
    public void close() {
    }
}
