/*
 * Drives one launched game through run(), which takes a chat command or a host event line such as
 * "tick N" or "logout" and returns what the launcher printed. Each test then checks the state that
 * event leaves. Start must have created the folders and loaded the bundled defaults, and ticks
 * advance and then retire a subtitle. Frames print the draws of the active subtitles, and logout
 * empties the manager. Each test uses its own subtitle ids, so state left by one test does not
 * collide with another's.
 */
package syvinor.cinematic_subtitles.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.render.FontFxShaderPass;
import syvinor.cinematic_subtitles.subtitle.SubtitleInstance;
import syvinor.cinematic_subtitles.subtitle.SubtitleManager;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;

/** The host events the launcher sends as Forge and the game would: start, tick, frame and logout. */
class HostEventsTest {

    @Test
    void startLoadsTheModAndItsClientSetup() throws Exception {
        // The listing is matched as one whole line, newline included, so any change to the column
        // layout of the formats output fails here.
        assertTrue(run("/subtitles formats").contains(" - start_lib | [srt] | srt (default)\n"));
        assertTrue(Files.isDirectory(StyleConfigLoader.subtitlesDir()));
        assertTrue(Files.isDirectory(StyleConfigLoader.exportsDir()));
        // the bundled defaults are released and loaded, but never over the player's own file
        assertTrue(Files.isRegularFile(StyleConfigLoader.subtitlesDir().resolve("demo_pack/root.json")));
        assertTrue(Files.isRegularFile(StyleConfigLoader.animationDir().resolve("pop_shake.json")));
        assertTrue(SubtitleAPI.registeredTypes().containsAll(List.of("credits", "credits_nested", "keyframes_demo")));
        assertEquals(0xFF123456, SubtitleAPI.getStyle("system").getFont().getColorArgb());
        assertFalse(SubtitleAPI.animationPresets().isEmpty());
        assertFalse(SubtitleAPI.fontEffects().isEmpty());
        assertTrue(FontFxShaderPass.available());
        boolean smoothing = SubtitleAPI.fontSmoothing();
        // The setting is flipped, read back and then restored, so later tests in the same game see
        // the original value.
        SubtitleAPI.setFontSmoothing(!smoothing);
        assertEquals(!smoothing, SubtitleAPI.fontSmoothing());
        SubtitleAPI.setFontSmoothing(smoothing);
    }

    @Test
    void ticksAdvanceASubtitleUntilItIsRemoved() throws Exception {
        SubtitleAPI.trigger("ev_tick", SubtitleTable.createSimple("Tick", 0.1f, "ev_tick"));
        SubtitleInstance instance = SubtitleAPI.getInstance("ev_tick");
        // Two ticks of 0.05 s reach the 0.1 s cue length, yet the subtitle must still be running,
        // so completion is judged against getTotalDuration rather than the cue's own length.
        run("tick 2");
        assertTrue(instance.getElapsed() >= 0.1, "elapsed " + instance.getElapsed());
        assertEquals(SubtitleInstance.State.RUNNING, instance.getState());
        // Runs enough ticks to cover the whole duration plus two spare. A 0.5 s total, for
        // example, needs 10 ticks of 0.05 s, so 12 are run.
        run("tick " + (int) Math.ceil(instance.getTotalDuration() / 0.05 + 2));
        assertEquals(SubtitleInstance.State.COMPLETED, instance.getState());
        // The held instance reports COMPLETED, but a lookup by its id no longer finds it.
        assertNull(SubtitleAPI.getInstance("ev_tick"));
    }

    @Test
    void framesDrawTheActiveSubtitlesUnlessTheHudIsHidden() throws Exception {
        run("/subtitles test ev_frame Frame <#FF0000>red</> line");
        String frame = run("tick 4");
        assertTrue(frame.contains("text \"Frame \" at ("), frame);
        // The (?s) flag lets .* cross the frame's line breaks. The tagged word must be drawn as
        // its own text run in the tag's colour.
        assertTrue(frame.matches("(?s).*text \"red\" at \\(.*\\) scale .* color #FF0000 .*"), frame);

        // With f_92062_ set on the client's f_91066_, the next frame prints only "nothing drawn".
        // The finally block clears it so later frame tests draw again.
        Minecraft.m_91087_().f_91066_.f_92062_ = true;
        try {
            assertEquals("nothing drawn\n", run("tick 1"));
        } finally {
            Minecraft.m_91087_().f_91066_.f_92062_ = false;
        }
    }

    @Test
    void logoutClearsEverySubtitle() throws Exception {
        run("/subtitles test ev_logout_a One");
        run("/subtitles test ev_logout_b Two");
        assertNotNull(SubtitleAPI.getInstance("ev_logout_a"));
        assertEquals("logged out\n", run("logout"));
        assertFalse(SubtitleManager.get().hasAny());
        // A tick after logout draws nothing, although two subtitles were active just before.
        assertEquals("nothing drawn\n", run("tick 1"));
    }
}
