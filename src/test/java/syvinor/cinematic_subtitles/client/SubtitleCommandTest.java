/*
 * Types /subtitles commands into the shared launcher and compares each printed reply, and the
 * state it leaves in SubtitleAPI or on disk, with exact strings. Every reply ends with a newline,
 * and a failure starts with "failed: " followed by the command's message. Tests use ids beginning
 * with cmd_ and write their own files into the subtitle, style, animation, decoration and font
 * effect folders that StyleConfigLoader names, all within the one game LaunchedGame starts.
 */
package syvinor.cinematic_subtitles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.moltea.unbound.client.hud.HudLayout;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.fontfx.FontFxLoader;
import syvinor.cinematic_subtitles.subtitle.SubtitleInstance;

/** Each /subtitles command typed into the launcher, with its reply and its effect. */
class SubtitleCommandTest {

    /**
     * Two cues of two seconds each, shared by the play and library tests.
     */
    private static final String SRT = "1\n00:00:00,000 --> 00:00:02,000\nHello there.\n\n"
            + "2\n00:00:02,000 --> 00:00:04,000\nGeneral Kenobi!\n";

    private static void assertStartsWith(String prefix, String out) {
        assertTrue(out.startsWith(prefix), out);
    }

    private static void assertContains(String part, String out) {
        assertTrue(out.contains(part), out);
    }

    /** The cmd_lib line of /subtitles formats; its variants are listed in fallback order. */
    private static String libraryLine() throws Exception {
        // Gives an empty string when the line is missing, so the following assertEquals shows the
        // whole expected line against nothing.
        return run("/subtitles formats").lines().filter(line -> line.startsWith(" - cmd_lib | ")).findFirst().orElse("");
    }

    @Test
    void testAndTestForShowALineForTheirDuration() throws Exception {
        // cmd_test has no registered style, so the reply first warns that the fallback style is
        // used, then reports the default 3.0 s duration.
        String out = run("/subtitles test cmd_test Hello");
        assertEquals("No style registered for cmd_test, the fallback style is used\n"
                + "Showing a test cmd_test subtitle for 3.0 s\n", out);
        assertTrue(SubtitleAPI.isRunning("cmd_test"));

        SubtitleAPI.registerStyle("cmd_for", "{}");
        // The reply rounds 2.25 to one decimal, 2.3, while the table keeps the exact 2.25.
        assertEquals("Showing a test cmd_for subtitle for 2.3 s\n", run("/subtitles testFor cmd_for 2.25 Bye"));
        assertEquals(2.25, SubtitleAPI.getInstance("cmd_for").getTable().getDuration(), 1e-6);
        // A duration under 0.1 is rejected by the argument parser before the command runs.
        assertStartsWith("failed: Float must not be less than 0.1", run("/subtitles testFor cmd_for 0.05 Bye"));
    }

    @Test
    void playPauseResumeStopAndListDriveTheInstances() throws Exception {
        Files.writeString(StyleConfigLoader.subtitlesDir().resolve("cmd_play.srt"), SRT);
        // The reply counts the two cues and one track read from the SRT.
        assertEquals("Playing cmd_play.srt as cmd_play: 2 line(s), 1 track(s)\n",
                run("/subtitles play cmd_play.srt cmd_play"));
        // A fresh instance lists at 0.00 s and RUNNING.
        assertContains(" - cmd_play at 0.00 s, table cmd_play, RUNNING\n", run("/subtitles list"));
        SubtitleInstance instance = SubtitleAPI.getInstance("cmd_play");

        assertEquals("Paused cmd_play\n", run("/subtitles pause cmd_play"));
        assertEquals(SubtitleInstance.State.PAUSED, instance.getState());
        assertEquals("Resumed cmd_play\n", run("/subtitles resume cmd_play"));
        assertEquals(SubtitleInstance.State.RUNNING, instance.getState());
        // pause and resume without a type act on every instance, as the state checks show.
        assertEquals("Paused all subtitles\n", run("/subtitles pause"));
        assertEquals(SubtitleInstance.State.PAUSED, instance.getState());
        assertEquals("Resumed all subtitles\n", run("/subtitles resume"));
        assertEquals(SubtitleInstance.State.RUNNING, instance.getState());

        assertEquals("Stopped cmd_play\n", run("/subtitles stop cmd_play"));
        assertFalse(SubtitleAPI.isRunning("cmd_play"));
        // The instance is started again so that stop without a type has something to stop.
        run("/subtitles play cmd_play.srt cmd_play");
        assertEquals("Stopped all subtitles\n", run("/subtitles stop"));
        assertEquals("No subtitles playing\n", run("/subtitles list"));

        // A missing file fails with the loader's message wrapped in "Cannot play:".
        assertEquals("failed: Cannot play: Subtitle file not found: cmd_missing.srt\n",
                run("/subtitles play cmd_missing.srt"));
    }

    @Test
    void formatsPreferAndExportWorkOnTheLibrary() throws Exception {
        Path dir = StyleConfigLoader.subtitlesDir();
        Files.writeString(dir.resolve("cmd_lib.srt"), SRT);
        Files.writeString(dir.resolve("cmd_lib.lrc"), "[00:00.00]Lyric line\n");
        // reload rescans the library so both new files are listed.
        run("/subtitles reload");
        // The line reads id | variants | chosen (reason); brackets mark the variant in use, and
        // srt is chosen by default.
        assertEquals(" - cmd_lib | [srt] lrc | srt (default)", libraryLine());

        assertEquals("cmd_lib now plays as lrc\n", run("/subtitles prefer cmd_lib lrc"));
        // prefer moves the brackets to lrc and records player as the reason.
        assertEquals(" - cmd_lib | srt [lrc] | lrc (player)", libraryLine());
        // Without a type argument the library id plays as type normal, now from its single lrc
        // line.
        assertEquals("Playing cmd_lib as normal: 1 line(s), 1 track(s)\n", run("/subtitles play cmd_lib"));
        // An unknown format fails and leaves the earlier preference in place, as the next check
        // shows.
        assertEquals("failed: Unknown format: mp4\n", run("/subtitles prefer cmd_lib mp4"));
        assertEquals(" - cmd_lib | srt [lrc] | lrc (player)", libraryLine());

        Path exported = StyleConfigLoader.exportsDir().resolve("cmd_lib.srt");
        // Export writes to the exports folder under the same file name, keeping the second cue's
        // SRT timing.
        assertEquals("Exported to " + exported + "\n", run("/subtitles export cmd_lib.srt"));
        assertContains("00:00:02,000 --> 00:00:04,000\nGeneral Kenobi!", Files.readString(exported));
        assertEquals("failed: Export failed: Subtitle file not found: cmd_none.srt\n",
                run("/subtitles export cmd_none.srt"));
    }

    @Test
    void reloadTypesAndStyleExportsUseTheStyleFiles() throws Exception {
        Path styleFile = StyleConfigLoader.stylesDir().resolve("cmd_style.json");
        // The style declares a vertical_left layout, which the types listing echoes.
        Files.writeString(styleFile, "{\"type\": \"cmd_style\", \"layout\": {\"mode\": \"vertical_left\"}}");
        // Reload reports a style count, so the pattern accepts any number of them.
        assertTrue(run("/subtitles reload").matches("Reloaded \\d+ style\\(s\\)\n"));
        assertTrue(SubtitleAPI.hasStyle("cmd_style"));
        String types = run("/subtitles types");
        // The header count is the number of registered types, whatever other tests have added.
        assertStartsWith(SubtitleAPI.registeredTypes().size() + " subtitle type(s):\n", types);
        assertContains(" - cmd_style font=game_native layout=vertical_left entry=", types);

        // Deleting the file first shows that export style writes it anew.
        Files.delete(styleFile);
        String stylesDir = StyleConfigLoader.stylesDir().toString();
        assertEquals("Exported 1 style(s) to " + stylesDir + "\n", run("/subtitles export style cmd_style"));
        assertTrue(Files.exists(styleFile));
        assertEquals("Exported " + SubtitleAPI.registeredTypes().size() + " style(s) to " + stylesDir + "\n",
                run("/subtitles export style"));
        assertEquals("failed: Export failed: Style not registered: cmd_nope\n", run("/subtitles export style cmd_nope"));

        Path animation = StyleConfigLoader.animationDir().resolve("pop_shake.json");
        // export both writes the style file and the named animation preset's file in one command.
        assertEquals("Exported the style to " + styleFile + " and the animation to " + animation + "\n",
                run("/subtitles export both cmd_style pop_shake"));
        assertTrue(Files.exists(animation));
        // An unknown preset fails the whole export both command.
        assertEquals("failed: Export failed: Animation preset not registered: cmd_nope\n",
                run("/subtitles export both cmd_style cmd_nope"));
    }

    @Test
    void animationsDecorationsAndFontEffectsAreListedAndExported() throws Exception {
        String animations = run("/subtitles animations");
        assertStartsWith(SubtitleAPI.animationPresets().size() + " animation preset(s):\n", animations);
        // The built-in pop_shake preset lists its entry, exit and idle animation names.
        assertContains(" - pop_shake entry=scale_pop exit=fade_out idle=shake\n", animations);
        String animationDir = StyleConfigLoader.animationDir().toString();
        assertEquals("Exported 1 animation preset(s) to " + animationDir + "\n", run("/subtitles export animation neon_intro"));
        assertTrue(Files.exists(StyleConfigLoader.animationDir().resolve("neon_intro.json")));
        assertEquals("Exported " + SubtitleAPI.animationPresets().size() + " animation preset(s) to " + animationDir + "\n",
                run("/subtitles export animation"));
        assertEquals("failed: Export failed: Animation preset not registered: cmd_nope\n",
                run("/subtitles export animation cmd_nope"));

        String decorations = run("/subtitles decorations");
        assertStartsWith(SubtitleAPI.decorations().size() + " decoration(s):\n", decorations);
        // The decoration listing shows the resource, move offset, rotation and scale of
        // pulse_halo.
        assertContains(" - pulse_halo resource=textures/demo_badge.png move=0.0,6.0 rot=0.0 scale=0.12\n", decorations);
        String decorationsDir = StyleConfigLoader.decorationsDir().toString();
        assertEquals("Exported 1 decoration(s) to " + decorationsDir + "\n", run("/subtitles export decoration pulse_halo"));
        assertTrue(Files.exists(StyleConfigLoader.decorationsDir().resolve("pulse_halo.json")));
        assertEquals("Exported " + SubtitleAPI.decorations().size() + " decoration(s) to " + decorationsDir + "\n",
                run("/subtitles export decoration"));
        // Only the failure prefix is checked for an unknown decoration.
        assertStartsWith("failed: Export failed: ", run("/subtitles export decoration cmd_nope"));

        String fontfx = run("/subtitles fontfx");
        // Font effect replies carry a [CinematicSubtitles] prefix, unlike the other commands.
        assertStartsWith("[CinematicSubtitles] Font effects: " + SubtitleAPI.fontEffects().size() + "\n", fontfx);
        assertContains(" - extrude (ExtrudeFx) depth=3.0 step=1.0,1.0 pulse=0.15\n", fontfx);
        Path extrude = StyleConfigLoader.fontfxDir().resolve("extrude.json");
        // The extrude file is deleted first, so the single export must recreate it.
        Files.delete(extrude);
        assertEquals("[CinematicSubtitles] Font effect exported: " + extrude + "\n", run("/subtitles export fontfx extrude"));
        // Loading the exported file with FontFxLoader proves it parses back to the same id.
        assertEquals("extrude", FontFxLoader.loadFile(extrude).id(), "the exported file loads back");
        // Every font effect file is deleted before the bulk export, so the existence checks after
        // it prove each one was rewritten.
        for (String id : SubtitleAPI.fontEffects()) {
            Files.delete(StyleConfigLoader.fontfxDir().resolve(id + ".json"));
        }
        assertStartsWith("[CinematicSubtitles] Font effects exported: " + SubtitleAPI.fontEffects().size(),
                run("/subtitles export fontfx"));
        for (String id : SubtitleAPI.fontEffects()) {
            assertTrue(Files.exists(StyleConfigLoader.fontfxDir().resolve(id + ".json")), id);
        }
        // Font effect failures keep their prefix after "failed: ".
        assertEquals("failed: [CinematicSubtitles] Export failed: Font effect not registered: cmd_nope\n",
                run("/subtitles export fontfx cmd_nope"));
    }

    @Test
    void creditsRollsTheDemoTableAndScreensListsDeclaredAndUnboundScreens() throws Exception {
        // A credits style with one group is registered first; the command then runs the
        // demo_credits table under type credits.
        SubtitleAPI.registerStyle("credits", "{\"groups\": [{\"title\": \"Cast\", \"members\": [\"Alice\"]}]}");
        assertEquals("Credits started\n", run("/subtitles credits"));
        assertTrue(SubtitleAPI.getInstance("credits").isCredits());
        assertEquals("demo_credits", SubtitleAPI.getInstance("credits").getTable().getTableId());
        // Stopping it clears the credits instance for the tests that follow.
        run("/subtitles stop credits");

        // A declared screen is listed even while no screen is active.
        SubtitleAPI.declareScreen("cmd_screen");
        String screens = run("/subtitles screens");
        assertStartsWith("[CinematicSubtitles] Screens declared=" + SubtitleAPI.declaredScreens().size() + " active=0", screens);
        assertContains(" - cmd_screen\n", screens);

        // what the launcher's --unbound option sets, picked up when the styles reload
        ModList.setLoaded(List.of("cinematic_subtitles", "unbound"));
        HudLayout.setMode("Cinematic");
        try {
            // After a reload with the unbound mod loaded and the HUD mode set to Cinematic, one
            // fullscreen unbound:cinematic screen is active.
            run("/subtitles reload");
            assertContains("active=1\n ● unbound:cinematic(fullscreen)\n", run("/subtitles screens"));
            // A second reload must not add a duplicate screen: the active count stays at 1.
            run("/subtitles reload");
            assertContains("active=1\n", run("/subtitles screens"));
        } finally {
            // Resetting the mode and mod list keeps later reloads from creating the unbound
            // screen.
            HudLayout.setMode(null);
            ModList.setLoaded(List.of("cinematic_subtitles"));
        }
    }
}
