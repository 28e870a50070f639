/*
 * Starts one shared game through the test Launcher on a fresh temporary folder, seeded before the
 * first start with a library subtitle file and a player-edited system style. Tests then type
 * launcher lines through run and read drawn text back with drawn. start and run are synchronized
 * on the class, so concurrent callers cannot launch twice, and every later call reuses the same
 * Launcher.
 */
package syvinor.cinematic_subtitles.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Launcher;

/**
 * The game as the launcher starts it, once a JVM (the buses are global), on a fresh game folder
 * where the player has put one subtitle file, start_lib.srt, and an edited system style before the
 * first start.
 */
public final class LaunchedGame {

    /** The player's own system style, which the bundled default must not overwrite. */
    private static final String EDITED_SYSTEM_STYLE = "{\"type\": \"system\", \"font\": {\"color\": \"#123456\"}}";

    /**
     * Null until the first start and never reset, so the game lives for the whole JVM.
     */
    private static Launcher game;

    private LaunchedGame() {
    }

    /** Starts the game on first use; later calls find it started. */
    public static synchronized Launcher start() throws Exception {
        if (game == null) {
            // The files are written before Launcher.start so the game's first load finds them, as
            // it would find a player's edits.
            Path gameDir = Files.createTempDirectory("cinematic_subtitles_game");
            Path subtitles = Files.createDirectories(gameDir.resolve("config/cinematic_subtitles/subtitles"));
            Files.writeString(subtitles.resolve("start_lib.srt"), "1\n00:00:00,000 --> 00:00:01,000\nStart\n");
            Path styles = Files.createDirectories(gameDir.resolve("config/cinematic_subtitles/styles"));
            Files.writeString(styles.resolve("system.json"), EDITED_SYSTEM_STYLE);
            game = Launcher.start(gameDir);
        }
        return game;
    }

    /** Runs one line as typed into the launcher and returns what it printed. */
    public static synchronized String run(String line) throws Exception {
        // Going through start means run also works as the very first call.
        return start().run(line);
    }

    /** The y and the scale of a text drawn in a frame. */
    public static float[] drawn(String frame, String text) {
        // Matches the frame line form: text "…" at (x, y) scale s. Group 1 captures y and group 2
        // the scale; x is matched but not captured.
        Matcher m = Pattern.compile("text \"" + text + "\" at \\([-\\d.]+, ([-\\d.]+)\\) scale ([\\d.]+)").matcher(frame);
        // A missing text fails the test with the whole frame as its message.
        assertTrue(m.find(), frame);
        return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))};
    }
}
