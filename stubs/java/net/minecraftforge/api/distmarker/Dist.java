// Stand-in for Forge 47's Dist: only what cinematic_subtitles calls.
package net.minecraftforge.api.distmarker;

/** Which side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
