// Stand-in for Blaze3D's DefaultVertexFormat (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position, colour and texture coordinates, as FontFxShaderPass writes them. */
    public static final VertexFormat f_85818_ = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
