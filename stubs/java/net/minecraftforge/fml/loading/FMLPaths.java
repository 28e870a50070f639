// Stand-in for Forge 47's FMLPaths: only what cinematic_subtitles calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game folder chosen at start, and its config folder. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static volatile Path gameDir;

    /** Points the paths at a game folder, creating it and its config folder (for the launcher). */
    public static void setGameDir(Path dir) {
        try {
            Path absolute = dir.toAbsolutePath().normalize();
            Files.createDirectories(absolute.resolve("config"));
            gameDir = absolute;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create game folder " + dir, e);
        }
    }

    public Path get() {
        Path dir = gameDir;
        if (dir == null) {
            // Throws until setGameDir runs, whereas Forge's loader sets its paths before mods
            // load.
            throw new IllegalStateException("No game folder: call FMLPaths.setGameDir first");
        }
        return this == GAMEDIR ? dir : dir.resolve("config");
    }
}
