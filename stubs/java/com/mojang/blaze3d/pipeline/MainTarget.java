// Stand-in for Blaze3D's MainTarget (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(width, height);
    }
}
