// Stand-in for Blaze3D's RenderTarget (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer of a size; its GL work does nothing. */
public abstract class RenderTarget {
    /** Width in pixels. */
    public int f_83915_;
    /** Height in pixels. */
    public int f_83916_;

    protected RenderTarget(int width, int height) {
        f_83915_ = width;
        f_83916_ = height;
    }

    /** Clear colour. */
    public void m_83931_(float red, float green, float blue, float alpha) {
    }

    /** Clears the buffer. */
    public void m_83954_(boolean onMac) {
    }

    /** Binds the buffer for writing. */
    public void m_83947_(boolean setViewport) {
    }

    /** Colour texture id. */
    public int m_83975_() {
        // Always 0 here, where Blaze3D returns the colour texture's GL id.
        return 0;
    }

    /** Filter mode. */
    public void m_83936_(int mode) {
    }

    /** Frees the buffer. */
    public void m_83930_() {
    }
}
