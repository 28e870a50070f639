// Stand-in for Blaze3D's Uniform (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.shaders;

/** A shader uniform: takes values and does nothing. */
public class Uniform {
    /**
     * Stores nothing, unlike Blaze3D.
     */
    public void m_5985_(float value) {
    }

    public void m_7971_(float first, float second) {
    }
}
