// Stand-in for Blaze3D's Window (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.platform;

/** The game window: 1920x1080 pixels at GUI scale 4 (480x270 GUI units) unless set. */
public class Window {
    /**
     * These are fixed defaults; Blaze3D takes them from the real window.
     */
    private int width = 1920;
    private int height = 1080;
    private double guiScale = 4.0;

    /** Sets the size in pixels and the GUI scale (for the launcher). */
    public void setSize(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** GUI scale. */
    public double m_85449_() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Width in GUI units. */
    public int guiWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    /** Height in GUI units. */
    public int guiHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
