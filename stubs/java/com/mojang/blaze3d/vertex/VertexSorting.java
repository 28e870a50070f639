// Stand-in for Blaze3D's VertexSorting (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.vertex;

public final class VertexSorting {
    /** Sorting for an orthographic projection. */
    public static final VertexSorting f_276633_ = new VertexSorting();

    private VertexSorting() {
    }
}
