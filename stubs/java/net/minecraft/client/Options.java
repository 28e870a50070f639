// Stand-in for Minecraft 1.20.1's game options: only what cinematic_subtitles calls.
package net.minecraft.client;

public class Options {
    /** True while the player has hidden the HUD. */
    public boolean f_92062_;
}
