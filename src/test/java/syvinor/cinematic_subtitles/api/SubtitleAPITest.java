/*
 * Drives SubtitleAPI the way another mod would once the game has started. Each test registers its
 * own types, triggers them, runs launcher ticks and matches the printed frame (text position,
 * colour, alpha, blits) with regular expressions. The game is started once per JVM through
 * LaunchedGame and shared between tests, so type ids here begin with api_ and the AfterEach step
 * terminates any such instance still active. Tests that change global state (translator, default
 * format, decoration motion, screen provider) restore it in a finally block, so later tests see
 * the defaults.
 */
package syvinor.cinematic_subtitles.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static syvinor.cinematic_subtitles.client.LaunchedGame.drawn;
import static syvinor.cinematic_subtitles.client.LaunchedGame.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import syvinor.cinematic_subtitles.animation.AnimationPhase;
import syvinor.cinematic_subtitles.animation.DecorationMotion;
import syvinor.cinematic_subtitles.animation.RenderParams;
import syvinor.cinematic_subtitles.animation.SubtitleAnimation;
import syvinor.cinematic_subtitles.client.LaunchedGame;
import syvinor.cinematic_subtitles.config.DecorationEffect;
import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.config.SubtitleFormat;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.fontfx.FontEffect;
import syvinor.cinematic_subtitles.render.ClientText;
import syvinor.cinematic_subtitles.render.FontFxRenderHook;
import syvinor.cinematic_subtitles.screen.CinemaScreen;
import syvinor.cinematic_subtitles.screen.ScreenProvider;
import syvinor.cinematic_subtitles.subtitle.SubtitleEntry;
import syvinor.cinematic_subtitles.subtitle.SubtitleInstance;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;
import syvinor.cinematic_subtitles.subtitle.SubtitleText;

/** SubtitleAPI called as another mod calls it once the game has started, one job a test. */
class SubtitleAPITest {

    /**
     * Starting is idempotent; only the first test in the JVM launches the game.
     */
    @BeforeEach
    void startTheGame() throws Exception {
        LaunchedGame.start();
    }

    @AfterEach
    void stopWhatTheTestStarted() {
        // Only api_ types are terminated, so instances of other types keep running in the shared
        // game.
        SubtitleAPI.activeInstances().stream().map(SubtitleInstance::getType)
                .filter(type -> type.startsWith("api_")).forEach(SubtitleAPI::terminate);
    }

    /** Registers a style with no entry fade, so the first frame draws its line in full, plus the given members. */
    private static void still(String type, String members) {
        // members must be empty or begin with a comma, because it is spliced in after
        // entry_animation inside one JSON object, e.g. ", \"font\": {\"color\": \"#FF0000\"}".
        SubtitleAPI.registerStyle(type, "{\"entry_animation\": {\"duration\": 0}" + members + "}");
    }

    private static void show(String type, String members, String text) {
        // The style is registered before the trigger, so the triggered type finds it.
        still(type, members);
        SubtitleAPI.trigger(type, SubtitleTable.createSimple(text, 5, type));
    }

    @Test
    void stylesRegisteredFromJsonAndFromATemplateCopyDrawTheirLines() throws Exception {
        still("api_style", ", \"font\": {\"color\": \"#FF0000\"}");
        SubtitleStyleConfig copy = SubtitleAPI.styleTemplate("api_style");
        copy.setType("api_style_copy");
        SubtitleAPI.registerStyle(copy);
        assertEquals("api_style", SubtitleAPI.getStyle("api_style").getType(), "the template is a copy");
        SubtitleAPI.trigger("api_style_copy", SubtitleTable.createSimple("Styled line", 5, "api_style_copy"));
        // The copy keeps the red font colour, and with no entry fade the first tick already draws
        // the line at alpha 1.00.
        assertTrue(run("tick 1").matches("(?s).*text \"Styled line\" at .* color #FF0000 alpha 1.00.*"));
    }

    @Test
    void animationsRegisteredByNameRunThroughAPresetAStyleRefersTo() throws Exception {
        // The animation ignores progress and forces green on every frame; its duration comes from
        // the preset's entry config.
        SubtitleAPI.registerAnimation("api_tint", config -> new SubtitleAnimation() {
            public AnimationPhase getPhase() { return AnimationPhase.ENTRY; }
            public String getName() { return "api_tint"; }
            public int getDuration() { return config.getDuration(); }
            public RenderParams apply(float progress, SubtitleEntry line, String text, RenderParams out) {
                out.colorOverride = 0xFF00FF00;
                return out;
            }
        });
        // The long entry duration keeps the line inside its entry phase on tick 1, where the tint
        // applies.
        SubtitleAPI.registerAnimationPreset("api_preset", "{\"entry\": {\"preset\": \"api_tint\", \"duration\": 60000}}");
        // Presets registered from code report api as their source.
        assertEquals("api", SubtitleAPI.animationPreset("api_preset").getSource());
        show("api_anim", ", \"animation\": \"api_preset\"", "Tinted");
        assertTrue(run("tick 1").matches("(?s).*text \"Tinted\" at .* color #00FF00 .*"));
    }

    @Test
    void decorationsAttachToAStyleAndFollowARegisteredMotion() throws Exception {
        // The built-in pulse_halo decoration is fetched and re-registered under the test's own id.
        DecorationEffect halo = SubtitleAPI.decoration("pulse_halo");
        halo.setId("api_deco");
        SubtitleAPI.registerDecoration(halo);
        show("api_deco", "", "Decorated");
        // The decoration is attached after the line is already showing, and the next tick still
        // draws its blit.
        SubtitleAPI.attachDecoration("api_deco", "api_deco");
        // The motion returns a fixed state whose last value shows up as alpha 0.50 in the blit
        // line.
        SubtitleAPI.registerDecorationMotion("api_deco", (id, age) -> new DecorationMotion.State(0F, 0F, 0F, 1F, 0.5F));
        try {
            assertTrue(run("tick 1").matches("(?s).*blit \\S+ at [^\n]* uv 16x16 [^\n]* alpha 0.50\n.*"));
        } finally {
            SubtitleAPI.unregisterDecorationMotion("api_deco");
        }
        // With the motion removed, the decoration falls back to the 0.35 alpha from pulse_halo's
        // own definition.
        assertTrue(run("tick 1").matches("(?s).*blit \\S+ at [^\n]* uv 16x16 [^\n]* alpha 0.35\n.*"), "the file's alpha again");
    }

    @Test
    void everyTriggerFormShowsItsTable() throws Exception {
        // The .lrc file is written into the exports folder and later passed to triggerFromFile as
        // a plain path.
        Path file = Files.writeString(StyleConfigLoader.exportsDir().resolve("api_file.lrc"), "[00:00.00]From a file\n");
        SubtitleAPI.trigger("api_t_table", SubtitleTable.createSimple("From a table", 5, "api_t_table"));
        // The localization key resolves to the same text that the pause-all command prints, which
        // the frame check looks for.
        SubtitleAPI.triggerFromLocalization("api_t_lang", "cinematic_subtitles.command.pause.all");
        SubtitleAPI.triggerFromLrcString("api_t_lrc", "api_lrc", "[00:00.00]From lyrics\n");
        SubtitleAPI.triggerFromSrtString("api_t_srt", "api_srt", "1\n00:00:00,000 --> 00:00:05,000\nFrom SubRip\n");
        SubtitleAPI.triggerFromJson("api_t_json", "{\"entries\": [{\"start\": 0, \"end\": 5, \"text\": \"From JSON\"}]}");
        SubtitleAPI.triggerFromSfstString("api_t_sfst", "api_sfst", "api_t_sfst\n00:00:00.000 --> 00:00:05.000\nFrom sfst\n");
        SubtitleAPI.triggerFromFile("api_t_file", file);
        // This entry names its own screen, api_nowhere, which no active screen matches, so it must
        // not be drawn even though its table runs.
        SubtitleAPI.trigger("api_t_of", SubtitleTable.of("api_of", "api_t_of", List.of(new SubtitleEntry(0, 5,
                SubtitleText.literal("Bound elsewhere"), null, null, List.of("api_nowhere"), null))));
        // A single frame after four ticks is checked for every trigger form at once.
        String frame = run("tick 4");
        for (String text : List.of("From a table", "Paused all subtitles", "From lyrics", "From SubRip", "From JSON",
                "From sfst", "From a file")) {
            assertTrue(frame.contains("text \"" + text + "\""), text);
        }
        assertFalse(frame.contains("\"Bound elsewhere\""), "the entry keeps its screen binding");
    }

    @Test
    void pausedInstancesHoldTheirTimeAndTerminatedOnesFadeOut() throws Exception {
        // An exit animation of 100 keeps a terminated instance alive while it fades.
        show("api_life", ", \"exit_animation\": {\"duration\": 100}", "Alive");
        SubtitleInstance instance = SubtitleAPI.getInstance("api_life");
        // Pausing straight after the trigger holds elapsed near zero: below 0.05 after three
        // ticks, while the type still counts as running.
        SubtitleAPI.pause("api_life");
        run("tick 3");
        double held = instance.getElapsed();
        assertTrue(held < 0.05 && SubtitleAPI.isRunning("api_life"), "held at " + held);
        SubtitleAPI.resume("api_life");
        run("tick 3");
        // After resume, three more ticks must add over 0.1 to the held elapsed time.
        assertTrue(instance.getElapsed() > held + 0.1, "resumed at " + instance.getElapsed());
        SubtitleAPI.terminate("api_life");
        // terminate removes the type from lookup at once, but the instance stays in
        // activeInstances until its exit animation ends over the next ticks.
        assertNull(SubtitleAPI.getInstance("api_life"));
        assertTrue(SubtitleAPI.activeInstances().contains(instance), "still fading out");
        run("tick 4");
        assertFalse(SubtitleAPI.activeInstances().contains(instance));
    }

    @Test
    void colourTagsAndLanguageTagsShapeTheDrawnText() throws Exception {
        SubtitleAPI.registerColorTag("api_gold", "#FFD700");
        // The translation itself contains a colour tag, so the test checks that expanded language
        // text is still parsed for colour tags.
        SubtitleAPI.setLangTranslator(Map.of("api.hero", "<api_gold>Hero</>")::get);
        try {
            // expandLang only substitutes the tag; the colour markup stays in the text at this
            // stage.
            assertEquals("<api_gold>Hero</> wins", SubtitleAPI.expandLang("<lang:api.hero> wins"));
            show("api_text", "", "<lang:api.hero> wins");
            // The drawn run is the bare word Hero in gold, so the colour tag has been consumed by
            // layout.
            assertTrue(run("tick 1").matches("(?s).*text \"Hero\" at .* color #FFD700 .*"));
        } finally {
            // The client translator is put back so later tests translate real keys.
            SubtitleAPI.setLangTranslator(ClientText::translate);
        }
    }

    @Test
    void anIdleAnimationSetForATypeRunsOnItsLines() throws Exception {
        // With a period of 1e7 the blink barely moves during the test, and tick 1 draws the line
        // at the 0.30 min_alpha.
        IdleAnimationConfig blink = new IdleAnimationConfig().withParam("period", 1e7).withParam("min_alpha", 0.3);
        blink.setPreset(IdleAnimationConfig.Preset.BLINK);
        show("api_idle", "", "Blinking");
        SubtitleAPI.setIdleAnimation("api_idle", blink);
        // assertSame shows setIdleAnimation keeps the very object passed in, not a copy.
        assertSame(blink, SubtitleAPI.idleAnimation("api_idle"));
        assertTrue(run("tick 1").matches("(?s).*text \"Blinking\" at .* alpha 0.30.*"));
    }

    @Test
    void embeddedAndFileSubtitlesPlayInThePreferredFormat() throws Exception {
        // Library files are only picked up on reloadSubtitleLibrary, so all of them are written
        // first.
        Files.writeString(StyleConfigLoader.subtitlesDir().resolve("api_lib.srt"), "1\n00:00:00,000 --> 00:00:05,000\nFrom the file\n");
        // The id api_lib.v2 keeps its dot; only the final extension names the format.
        Files.writeString(StyleConfigLoader.subtitlesDir().resolve("api_lib.v2.lrc"), "[00:00.00]Second version\n");
        Path group = Files.createDirectories(StyleConfigLoader.subtitlesDir().resolve("Api_Group"));
        Files.writeString(group.resolve("Scene.srt"), "1\n00:00:00,000 --> 00:00:05,000\nScene\n");
        Files.writeString(group.resolve("Scene.lrc"), "[00:00.00]Scene\n");
        // root.json in a group folder chooses lrc for Scene even though an srt exists beside it.
        Files.writeString(group.resolve("root.json"), "{\"preferred\": {\"Scene\": \"lrc\"}}");
        SubtitleAPI.reloadSubtitleLibrary();
        assertEquals(Set.of(SubtitleFormat.LRC), SubtitleAPI.subtitleFormats("api_lib.v2"), "a dot in the id is kept");
        assertEquals(SubtitleFormat.LRC, SubtitleAPI.preferredSubtitleFormat("Api_Group/Scene"), "the group's per-file choice");
        // The embedded subtitle is passed as LRC but is listed under INLINE, next to the file's
        // SRT.
        SubtitleAPI.registerEmbeddedSubtitle("api_lib", SubtitleFormat.LRC, "[00:00.00]From the code\n");
        assertEquals(Set.of(SubtitleFormat.SRT, SubtitleFormat.INLINE), SubtitleAPI.subtitleFormats("api_lib"));
        still("api_lib", "");
        // With no default format set, the file's SRT version plays.
        SubtitleAPI.playSubtitle("api_lib", "api_lib");
        assertTrue(run("tick 1").contains("text \"From the file\""));
        // A default format of inline makes the embedded text win over the file.
        SubtitleAPI.setDefaultSubtitleFormat("inline");
        try {
            assertEquals(SubtitleFormat.INLINE, SubtitleAPI.preferredSubtitleFormat("api_lib"));
            SubtitleAPI.playSubtitle("api_lib", "api_lib");
            assertTrue(run("tick 1").contains("text \"From the code\""));
        } finally {
            // Clearing the default and removing the embedded text leaves only the SRT file listed.
            SubtitleAPI.setDefaultSubtitleFormat((SubtitleFormat) null);
            SubtitleAPI.removeEmbeddedSubtitle("api_lib");
        }
        assertEquals(Set.of(SubtitleFormat.SRT), SubtitleAPI.subtitleFormats("api_lib"));
    }

    @Test
    void boundTypesDrawOnlyIntoTheirActiveScreens() throws Exception {
        show("api_screen", "", "On screen");
        assertTrue(SubtitleAPI.bindTypeToScreen("api_screen", "api_window", "api_provided"));
        assertFalse(run("tick 1").contains("\"On screen\""), "no bound screen is active");
        // A 120x90 active window shrinks the frame, so the line is drawn at a small scale.
        SubtitleAPI.setActiveScreen("api_window", 0, 0, 120, 90);
        // Index 1 of drawn is the scale.
        float windowed = drawn(run("tick 1"), "On screen")[1];
        SubtitleAPI.clearActiveScreens();
        // The provider supplies a fullscreen screen under the second bound id after the manual
        // window was cleared.
        ScreenProvider provider = () -> List.of(CinemaScreen.fullscreen("api_provided"));
        SubtitleAPI.registerScreenProvider(provider);
        try {
            assertEquals(List.of("api_provided"), SubtitleAPI.activeScreens().stream().map(CinemaScreen::getId).toList());
            // The fullscreen scale must be more than twice the window's scale.
            assertTrue(drawn(run("tick 1"), "On screen")[1] > windowed * 2, "the window fits the frame into 120x90");
        } finally {
            SubtitleAPI.unregisterScreenProvider(provider);
        }
    }

    @Test
    void registeredFontEffectsMoveTheirLinesAndGetTheHookCalls() throws Exception {
        // A one-element array lets the local class count hook calls from inside its methods.
        int[] hooked = {0};
        // Lift is both the effect and its render hook, so registering it once must also deliver
        // the beforeLine and afterLine calls.
        class Lift implements FontEffect, FontFxRenderHook {
            public String id() { return "api_lift"; }
            public FontEffect.State sample(FontEffect.Context ctx) {
                FontEffect.State state = new FontEffect.State();
                // dy of -40 moves every glyph of the line up by 40.
                state.dy = -40F;
                return state;
            }
            public void beforeLine(FontFxRenderHook.Context ctx) { hooked[0]++; }
            public void afterLine(FontFxRenderHook.Context ctx) { hooked[0]++; }
        }
        SubtitleAPI.registerFontEffect(new Lift());
        // Only built-in effects can be exported; a code-registered one is refused.
        assertThrows(IllegalArgumentException.class, () -> SubtitleAPI.exportFontEffect("api_lift"), "not a built-in");
        show("api_fx", ", \"font_fx\": \"api_lift\"", "Lifted");
        float lifted = drawn(run("tick 1"), "Lifted")[0];
        assertTrue(hooked[0] >= 2, "hook calls " + hooked[0]);
        SubtitleAPI.unregisterFontEffect("api_lift");
        // Index 0 of drawn is y; without the effect the line sits 40 lower than when lifted,
        // within 0.01.
        assertEquals(lifted + 40F, drawn(run("tick 1"), "Lifted")[0], 0.01F);
    }
}
