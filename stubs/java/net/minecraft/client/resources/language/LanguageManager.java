// Stand-in for Minecraft 1.20.1's LanguageManager: only what cinematic_subtitles calls.
package net.minecraft.client.resources.language;

/** The language the player selected, "en_us" unless set. */
public class LanguageManager {
    private volatile String selected = "en_us";

    /** Selected language code. */
    public String m_264236_() {
        return selected;
    }

    /** Selects a language code (for the launcher). */
    public void setSelected(String code) {
        selected = code;
    }
}
