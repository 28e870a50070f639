// Stand-in for Forge 47's ModList: only what cinematic_subtitles calls.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;

/** The ids of the loaded mods; only cinematic_subtitles unless the launcher sets them. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    /**
     * Fixed ids, unlike Forge, whose list comes from the mods the loader found.
     */
    private volatile Set<String> loaded = Set.of("cinematic_subtitles");

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Sets the ids of the loaded mods (for the launcher). */
    public static void setLoaded(Collection<String> modIds) {
        INSTANCE.loaded = Set.copyOf(modIds);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
