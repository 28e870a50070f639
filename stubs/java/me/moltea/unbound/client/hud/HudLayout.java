// Stand-in for the Unbound mod's HudLayout: only what cinematic_subtitles reads (reflectively).
package me.moltea.unbound.client.hud;

/** The current HUD mode, named by its toString; null (no mode) unless set. */
public final class HudLayout {
    private static volatile String mode;

    private HudLayout() {
    }

    public static Object mode() {
        return mode;
    }

    /** Sets the mode name (for the launcher). */
    public static void setMode(String name) {
        mode = name;
    }
}
