// Stand-in for Blaze3D's BufferBuilder (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.vertex;

/** Counts the vertices written between begin and end; keeps nothing else. */
public class BufferBuilder {
    private int vertices;

    /** Begins a batch. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        vertices = 0;
    }

    /** Position. */
    public BufferBuilder m_5483_(double x, double y, double z) {
        return this;
    }

    /** Colour. */
    public BufferBuilder m_85950_(float red, float green, float blue, float alpha) {
        return this;
    }

    /** Texture coordinates. */
    public BufferBuilder m_7421_(float u, float v) {
        return this;
    }

    /** Ends a vertex. */
    public void m_5752_() {
        vertices++;
    }

    /** Ends the batch. */
    public RenderedBuffer m_231175_() {
        // Holds only the vertex count, where Blaze3D's finished buffer holds the written vertex
        // data.
        return new RenderedBuffer(vertices);
    }

    /** A finished batch. */
    public record RenderedBuffer(int vertices) {
    }
}
