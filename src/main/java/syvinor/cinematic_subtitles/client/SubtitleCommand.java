/*
 * Registers a client-only `/subtitles` command tree when Forge raises the client command
 * registration event, and turns each subcommand into calls on SubtitleAPI, SubtitleManager, the
 * type, preset and decoration registries, and the config loaders. `register` builds every branch
 * on one root literal and hands the root to the dispatcher once at the end. Each executor reads
 * its parsed arguments, does its work, reports through chat feedback, and returns 1 for success or
 * 0 when an exception or invalid input stops it. Handlers that read or write files catch every
 * exception and show its message, so a failed load or export never escapes into the command
 * system.
 */
package syvinor.cinematic_subtitles.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import syvinor.cinematic_subtitles.api.SubtitleAPI;
import syvinor.cinematic_subtitles.config.DecorationEffect;
import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.config.SubtitleFormat;
import syvinor.cinematic_subtitles.config.SubtitleLibraryScanner;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;
import syvinor.cinematic_subtitles.subtitle.SubtitleLibrary;
import syvinor.cinematic_subtitles.subtitle.SubtitleManager;
import syvinor.cinematic_subtitles.subtitle.SubtitleTable;

/**
 * Subscribing on the FORGE bus with Dist.CLIENT means the static handler below is found without
 * manual registration and exists only on the client, matching the client command event it listens
 * for.
 */
@Mod.EventBusSubscriber(modid = "cinematic_subtitles", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class SubtitleCommand {

    /**
     * Used by the plain `test` subcommand, which takes no duration; `testFor` replaces it with the
     * player's value, and `test` prints it with one decimal as "3.0".
     */
    private static final float DEFAULT_DURATION = 3.0f;

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        // Everything happens in `register`; the event only supplies the dispatcher for client
        // commands.
        register(event.getDispatcher());
    }

    /**
     * Builds each branch as a child of `root` first and registers `root` only at the very end, so
     * no partial tree is ever registered; a branch attached after the final `dispatcher.register`
     * call would never be reachable.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("subtitles");

        // `type` is a single word but `text` is a greedy string, so it must be the last argument
        // and takes the rest of the line with spaces: `/subtitles test narrator Hello there` gives
        // type "narrator" and text "Hello there".
        root.then(Commands.m_82127_("test")
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(c -> test(c.getSource(), StringArgumentType.getString(c, "type"), StringArgumentType.getString(c, "text"), DEFAULT_DURATION)))));

        // The floatArg minimum of 0.1 makes Brigadier reject shorter durations while parsing,
        // before `test` runs, so `test` never receives a zero or negative duration from this path.
        root.then(Commands.m_82127_("testFor")
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .then(Commands.m_82129_("duration", FloatArgumentType.floatArg(0.1f))
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                        .executes(c -> test(c.getSource(), StringArgumentType.getString(c, "type"), StringArgumentType.getString(c, "text"), FloatArgumentType.getFloat(c, "duration")))))));

        // 从字幕源文件播放，可指定字幕类型
        root.then(Commands.m_82127_("play")
                .then(Commands.m_82129_("file", StringArgumentType.string())
                        .executes(c -> play(c.getSource(), StringArgumentType.getString(c, "file"), null))
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(c -> play(c.getSource(), StringArgumentType.getString(c, "file"), StringArgumentType.getString(c, "type"))))));

        // With no argument, every type currently keyed in the active instance map is paused; the
        // "all" message is sent even when the map is empty and nothing was paused.
        root.then(Commands.m_82127_("pause")
                .executes(c -> {
                    for (String type : SubtitleManager.get().getActiveInstances().keySet())
                        SubtitleAPI.pause(type);
                    success(c.getSource(), "cinematic_subtitles.command.pause.all");
                    return 1;
                }).then(Commands.m_82129_("type", StringArgumentType.word())
                        .executes(c -> {
                            // The type is passed straight to the API without checking that an
                            // instance of it is active, and the success message is sent either
                            // way.
                            SubtitleAPI.pause(StringArgumentType.getString(c, "type"));
                            success(c.getSource(), "cinematic_subtitles.command.pause.one", StringArgumentType.getString(c, "type"));
                            return 1;
                        })));

        // Mirrors `pause`: no argument resumes each active type found in the manager's map, and an
        // argument resumes just that type without checking it.
        root.then(Commands.m_82127_("resume")
                .executes(c -> {
                    for (String type : SubtitleManager.get().getActiveInstances().keySet())
                        SubtitleAPI.resume(type);
                    success(c.getSource(), "cinematic_subtitles.command.resume.all");
                    return 1;
                }).then(Commands.m_82129_("type", StringArgumentType.word())
                        .executes(c -> {
                            SubtitleAPI.resume(StringArgumentType.getString(c, "type"));
                            success(c.getSource(), "cinematic_subtitles.command.resume.one", StringArgumentType.getString(c, "type"));
                            return 1;
                        })));

        // Stopping everything goes through one `terminateAll` call rather than looping over the
        // active types as pause and resume do.
        root.then(Commands.m_82127_("stop")
                .executes(c -> {
                    SubtitleAPI.terminateAll();
                    success(c.getSource(), "cinematic_subtitles.command.stop.all");
                    return 1;
                }).then(Commands.m_82129_("type", StringArgumentType.word())
                        .executes(c -> {
                            SubtitleAPI.terminate(StringArgumentType.getString(c, "type"));
                            success(c.getSource(), "cinematic_subtitles.command.stop.one", StringArgumentType.getString(c, "type"));
                            return 1;
                        })));

        root.then(Commands.m_82127_("list")
                .executes(c -> {
                    // Keys are subtitle types and values are the running instances whose type,
                    // elapsed time, table id and state are printed below.
                    Map<String, syvinor.cinematic_subtitles.subtitle.SubtitleInstance> instances = SubtitleManager.get().getActiveInstances();
                    // An empty map gets its own message and returns early, so the header never
                    // reports zero entries.
                    if (instances.isEmpty()) {
                        success(c.getSource(), "cinematic_subtitles.command.list.empty");
                        return 1;
                    }
                    success(c.getSource(), "cinematic_subtitles.command.list.header", instances.size());
                    for (var inst : instances.values()) {
                        // Elapsed time is shown with two decimals, so 1.234 becomes "1.23";
                        // String.format uses the default locale, so the decimal separator follows
                        // it.
                        c.getSource().m_288197_(() -> Component.m_237110_("cinematic_subtitles.command.list.entry",
                                inst.getType(),
                                String.format("%.2f", inst.getElapsed()),
                                inst.getTable().getTableId(),
                                inst.getState().name()), false);
                    }
                    return 1;
                }));

        // 已注册的字幕类型
        root.then(Commands.m_82127_("types")
                .executes(c -> {
                    // The header counts the whole registry, and each line lists the type, a
                    // credits tag, and the font source and layout mode names lowercased with
                    // Locale.ROOT so the output does not change with the system locale.
                    success(c.getSource(), "cinematic_subtitles.command.types.header", SubtitleTypeRegistry.all().size());
                    for (var style : SubtitleTypeRegistry.all().values()) {
                        c.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                " §7- §f" + style.getType()
                                        + (style.isCredits() ? " §8[credits]" : "")
                                        + " §8font=" + style.getFont().getSource().name().toLowerCase(Locale.ROOT)
                                        + " layout=" + style.getLayout().getMode().name().toLowerCase(Locale.ROOT)
                                        + " entry=" + style.getEntryAnimation().getPreset()), false);
                    }
                    return 1;
                }));

        // 热重载样式并清空纹理/动画缓存
        root.then(Commands.m_82127_("reload")
                .executes(c -> {
                    // Styles are reloaded before the texture and animation caches are cleared, and
                    // the count returned by the reload is the number shown to the player.
                    int count = SubtitleAPI.reloadStyles();
                    // Clears the caches that may still hold data built from the previous styles.
                    RenderCaches.reloadCaches();
                    success(c.getSource(), "cinematic_subtitles.command.reload.done", count);
                    return 1;
                }));

        // 字幕库：每条字幕的全部格式与实际播放格式
        root.then(Commands.m_82127_("formats")
                .executes(c -> formats(c.getSource())));

        // 为单条字幕写入持久格式偏好
        root.then(Commands.m_82127_("prefer")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82129_("format", StringArgumentType.word())
                                .executes(c -> prefer(c.getSource(), StringArgumentType.getString(c, "id"), StringArgumentType.getString(c, "format"))))));

        // 结尾字幕演示：以 credits 类型触发演示字幕表
        root.then(Commands.m_82127_("credits")
                .executes(c -> {
                    // The demo table is built with only an id and the "credits" type; whatever it
                    // shows is up to how the API handles that type.
                    SubtitleTable table = SubtitleTable.builder()
                            .id("demo_credits").type("credits").build();
                    SubtitleAPI.trigger("credits", table);
                    success(c.getSource(), "cinematic_subtitles.command.credits.started");
                    return 1;
                }));

        // `export` takes a file argument and also has the literal children style, animation, both,
        // decoration and fontfx; Brigadier prefers a literal child when the input matches it
        // exactly, so `/subtitles export style` reaches the style branch instead of loading a file
        // named "style".
        LiteralArgumentBuilder<CommandSourceStack> export = Commands.m_82127_("export");
        export.then(Commands.m_82129_("file", StringArgumentType.string())
                .executes(c -> export(c.getSource(), StringArgumentType.getString(c, "file"))));

        // With no id, `exportStyle` gets null and exports every registered type; with an id, it
        // exports only that one.
        LiteralArgumentBuilder<CommandSourceStack> exportStyle = Commands.m_82127_("style");
        exportStyle.executes(c -> exportStyle(c.getSource(), null));
        exportStyle.then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(c -> exportStyle(c.getSource(), StringArgumentType.getString(c, "id"))));
        export.then(exportStyle);

        // Same pattern as style: no id exports every animation preset, and an id exports just that
        // preset.
        LiteralArgumentBuilder<CommandSourceStack> exportAnim = Commands.m_82127_("animation");
        exportAnim.executes(c -> exportAnimation(c.getSource(), null));
        exportAnim.then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(c -> exportAnimation(c.getSource(), StringArgumentType.getString(c, "id"))));
        export.then(exportAnim);

        // 同时导出样式与动画预设
        LiteralArgumentBuilder<CommandSourceStack> exportBoth = Commands.m_82127_("both");
        // Both ids are required here; there is no form that exports all styles and animations
        // together.
        exportBoth.then(Commands.m_82129_("styleId", StringArgumentType.word())
                .then(Commands.m_82129_("animationId", StringArgumentType.word())
                        .executes(c -> exportBoth(c.getSource(),
                                StringArgumentType.getString(c, "styleId"),
                                StringArgumentType.getString(c, "animationId")))));
        export.then(exportBoth);

        // 导出装饰要素与字体效果
        LiteralArgumentBuilder<CommandSourceStack> exportDeco = Commands.m_82127_("decoration");
        // No id exports every registered decoration, and an id exports only that one.
        exportDeco.executes(c -> exportDecoration(c.getSource(), null));
        exportDeco.then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(c -> exportDecoration(c.getSource(), StringArgumentType.getString(c, "id"))));
        export.then(exportDeco);

        LiteralArgumentBuilder<CommandSourceStack> exportFx = Commands.m_82127_("fontfx");
        // With no id, every registered font effect is exported.
        exportFx.executes(c -> exportFontFx(c.getSource(), null));
        // A single id is exported on its own and its output path is reported back.
        exportFx.then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(c -> exportFontFx(c.getSource(), StringArgumentType.getString(c, "id"))));
        export.then(exportFx);

        // Attached after all of its children have been added, so the complete export subtree joins
        // the root.
        root.then(export);

        // 动画预设列表
        root.then(Commands.m_82127_("animations")
                .executes(c -> animations(c.getSource())));

        // 装饰要素列表
        root.then(Commands.m_82127_("decorations")
                .executes(c -> decorations(c.getSource())));

        // 字体效果列表
        root.then(Commands.m_82127_("fontfx")
                .executes(c -> fontFxList(c.getSource())));

        // 屏幕：查看激活屏幕、声明列表，以及各字幕类型的绑定
        root.then(Commands.m_82127_("screens")
                .executes(c -> screens(c.getSource())));

        // Registering the root once makes the whole tree available.
        dispatcher.register(root);
    }

    /**
     * The subtitle is triggered before the style lookup, so an unregistered type still plays and
     * the extra message only warns that it is not registered.
     */
    private static int test(CommandSourceStack source, String type, String text, float duration) {
        SubtitleAPI.trigger(type, SubtitleTable.createSimple(text, duration, type));
        // 提示未注册的字幕类型
        syvinor.cinematic_subtitles.config.SubtitleStyleConfig style =
                syvinor.cinematic_subtitles.config.SubtitleTypeRegistry.get(type);
        if (style == null) {
            source.m_288197_(() -> Component.m_237110_("cinematic_subtitles.command.style.fallback", type), false);
        }
        // Duration is printed with one decimal using the formatter's half-up rounding, so 2.75
        // becomes "2.8".
        success(source, "cinematic_subtitles.command.test.success", type, String.format("%.1f", duration));
        return 1;
    }

    /**
     * `type` is null when the player leaves it out, because the one-argument form passes null
     * explicitly.
     */
    private static int play(CommandSourceStack source, String file, String type) {
        try {
            SubtitleTable table = SubtitleSourceLoader.load(file, type);
            // A null or blank type falls back to the table's own default type, so `/subtitles play
            // intro` plays with whatever default type the loaded table carries.
            String triggerType = (type == null || type.isBlank()) ? table.getDefaultType() : type;
            SubtitleAPI.trigger(triggerType, table);
            success(source, "cinematic_subtitles.command.play.success",
                    file, triggerType, table.getLineCount(), table.getTracks().size());
            return 1;
        } catch (Exception e) {
            // Any exception from loading or triggering ends up here; its message is passed to the
            // failure text and 0 tells the command system it failed.
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.play.failed", e.getMessage()));
            return 0;
        }
    }

    private static int export(CommandSourceStack source, String file) {
        try {
            // 加载字幕源并导出为 .srt
            SubtitleTable table = SubtitleSourceLoader.load(file, null);
            // The .srt name comes from the table's id rather than the file argument, so a table
            // with id "intro" is written as "intro.srt" wherever `exportSrt` resolves it.
            Path path = table.exportSrt(table.getTableId() + ".srt");
            success(source, "cinematic_subtitles.command.export.done", path.toString());
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.export.failed", e.getMessage()));
            return 0;
        }
    }

    /**
     * Returns 1 and reports how many styles were exported and where; an exception partway through
     * the loop stops it, keeps the files already written, and reports only the failure without a
     * count.
     */
    private static int exportStyle(CommandSourceStack source, String id) {
        try {
            int count = 0;
            // A null or blank id means "export everything", so a blank id is never passed to the
            // API.
            if (id != null && !id.isBlank()) {
                SubtitleAPI.exportStyle(id);
                count = 1;
            } else {
                // `count` goes up once per exported type, so the message shows how many exports
                // completed.
                for (String type : SubtitleAPI.registeredTypes()) {
                    SubtitleAPI.exportStyle(type);
                    count++;
                }
            }
            success(source, "cinematic_subtitles.command.export.style.done",
                    count, StyleConfigLoader.stylesDir().toString());
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.export.failed", e.getMessage()));
            return 0;
        }
    }

    /**
     * Same flow as `exportStyle`, but over the animation preset ids and reporting the animation
     * directory.
     */
    private static int exportAnimation(CommandSourceStack source, String id) {
        try {
            int count = 0;
            if (id != null && !id.isBlank()) {
                SubtitleAPI.exportAnimationPreset(id);
                count = 1;
            } else {
                for (String preset : SubtitleAPI.animationPresets()) {
                    SubtitleAPI.exportAnimationPreset(preset);
                    count++;
                }
            }
            success(source, "cinematic_subtitles.command.export.animation.done",
                    count, StyleConfigLoader.animationDir().toString());
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.export.failed", e.getMessage()));
            return 0;
        }
    }

    /**
     * Exports one style and one animation preset in a single API call and reports the first two
     * paths it returns in that order; an exception from that call is caught below like the other
     * exports.
     */
    private static int exportBoth(CommandSourceStack source, String styleId, String animationId) {
        try {
            Path[] paths = SubtitleAPI.exportStyleAndAnimation(styleId, animationId);
            success(source, "cinematic_subtitles.command.export.both.done",
                    paths[0].toString(), paths[1].toString());
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.export.failed", e.getMessage()));
            return 0;
        }
    }

    /** 列出全部动画预设及继承关系（extendsPreset）。 */
    private static int animations(CommandSourceStack source) {
        // The preset ids come from the API, but details are looked up in the preset registry; an
        // id with no registry entry prints only its name.
        java.util.List<String> ids = SubtitleAPI.animationPresets();
        success(source, "cinematic_subtitles.command.animations.header", ids.size());
        for (String id : ids) {
            syvinor.cinematic_subtitles.config.AnimationPreset preset = syvinor.cinematic_subtitles.config.AnimationPresetRegistry.get(id);
            // Entry and exit presets are printed as they are, the idle preset name is lowercased,
            // and `extends` is added only when the preset declares a parent.
            String line = " §7- §f" + id + (preset == null ? "" : " §8entry=" + preset.getEntry().getPreset()
                    + " exit=" + preset.getExit().getPreset()
                    + " idle=" + preset.getIdle().getPreset().name().toLowerCase(java.util.Locale.ROOT)
                    + (preset.getExtendsPreset().isEmpty() ? "" : " §8extends=" + preset.getExtendsPreset()));
            // `line` is effectively final, so the feedback supplier can capture it.
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Same flow as `exportStyle`, over decoration ids and reporting the decorations directory.
     */
    private static int exportDecoration(CommandSourceStack source, String id) {
        try {
            int count = 0;
            if (id != null && !id.isBlank()) {
                SubtitleAPI.exportDecoration(id);
                count = 1;
            } else {
                for (String deco : SubtitleAPI.decorations()) {
                    SubtitleAPI.exportDecoration(deco);
                    count++;
                }
            }
            success(source, "cinematic_subtitles.command.export.decoration.done",
                    count, StyleConfigLoader.decorationsDir().toString());
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.export.failed", e.getMessage()));
            return 0;
        }
    }

    private static int decorations(CommandSourceStack source) {
        java.util.List<String> ids = SubtitleAPI.decorations();
        success(source, "cinematic_subtitles.command.decorations.header", ids.size());
        for (String id : ids) {
            // A null result for a listed id prints only its name, with no details.
            DecorationEffect d = SubtitleAPI.decoration(id);
            // Shows the resource path, the X,Y movement amplitudes, the rotation and scale
            // amplitudes, and the parent only when `getExtends` is not empty.
            String line = " §7- §f" + id + (d == null ? "" : " §8resource=" + d.getPath()
                    + " move=" + d.getAmplitudeX() + "," + d.getAmplitudeY()
                    + " rot=" + d.getAmplitudeDeg()
                    + " scale=" + d.getAmplitudeScale()
                    + (d.getExtends().isEmpty() ? "" : " §8extends=" + d.getExtends()));
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    private static int fontFxList(CommandSourceStack source) {
        java.util.List<String> ids = SubtitleAPI.fontEffects();
        // Unlike most handlers, these font effect messages are literal English strings rather than
        // translation keys.
        source.m_288197_(() -> Component.m_237113_("§b[CinematicSubtitles]§f Font effects: §e" + ids.size()), false);
        for (String id : ids) {
            syvinor.cinematic_subtitles.fontfx.FontEffect fx = SubtitleAPI.fontEffect(id);
            String detail = "";
            // The pattern-matching branches are tested in order and the first match wins, so an
            // effect that is an instance of more than one of these classes shows only the earlier
            // branch's fields.
            if (fx instanceof syvinor.cinematic_subtitles.fontfx.ShootingStarFx s) {
                detail = " §8angle=" + s.angleDeg() + " dist=" + s.distancePx() + " dur=" + s.duration()
                        + " trail=" + s.trailPx() + "px/" + s.trailSegments() + " glow=" + s.glow();
            } else if (fx instanceof syvinor.cinematic_subtitles.fontfx.GlitchShiftFx g) {
                detail = " §8mode=" + (g.shaderMode() ? "shader" : "cpu") + " period=" + g.period()
                        + " burst=" + g.burst() + " chroma=" + g.chroma() + " tear=" + g.tearPx() + "px/" + g.tearCount();
            } else if (fx instanceof syvinor.cinematic_subtitles.fontfx.PerCharFx p) {
                detail = " §8mode=" + p.mode().name().toLowerCase(Locale.ROOT) + " stagger=" + p.stagger() + " dur=" + p.duration();
            } else if (fx instanceof syvinor.cinematic_subtitles.fontfx.ExtrudeFx ex) {
                detail = " §8depth=" + ex.depth() + " step=" + ex.stepX() + "," + ex.stepY() + " pulse=" + ex.glowPulse();
            } else if (fx instanceof syvinor.cinematic_subtitles.fontfx.BloomFx b) {
                detail = " §8mode=" + (b.shaderMode() ? "shader" : "cpu") + " strength=" + b.strength() + " radius=" + b.radius();
            } else if (fx != null) {
                detail = " §8shader=" + (fx.shaderProgram().isEmpty() ? "none" : fx.shaderProgram());
            }
            // A null effect prints "?" as its class name and has no detail.
            String line = " §7- §f" + id + " §8(" + (fx == null ? "?" : fx.getClass().getSimpleName()) + ")" + detail;
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /** 列出声明屏幕、当前正在播放（激活）的屏幕及各字幕类型的绑定。 */
    private static int screens(CommandSourceStack source) {
        // Declared screens are listed by id, and active screens are listed using their string form
        // and label.
        java.util.List<String> declared = SubtitleAPI.declaredScreens();
        java.util.List<syvinor.cinematic_subtitles.screen.CinemaScreen> active = SubtitleAPI.activeScreens();
        // When no screen is active, a note is added to the summary line saying that subtitles
        // bound to a screen are not rendered while the default full-screen mode is in use.
        source.m_288197_(() -> Component.m_237113_("§b[CinematicSubtitles]§f Screens declared=§e" + declared.size()
                + "§f active=§e" + active.size()
                + (active.isEmpty() ? " §7(全屏默认：绑定幕布的字幕当前不渲染)" : "")), false);
        for (syvinor.cinematic_subtitles.screen.CinemaScreen s : active) {
            // The label is added only when it is not empty.
            String line = " §a● §f" + s + (s.getLabel().isEmpty() ? "" : " §8" + s.getLabel());
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        for (String id : declared) {
            source.m_288197_(() -> Component.m_237113_(" §7- §f" + id), false);
        }
        // 展示各字幕类型的绑定关系（仅列出有绑定的）
        for (var e : syvinor.cinematic_subtitles.config.SubtitleTypeRegistry.all().entrySet()) {
            // Types with an empty screen binding are skipped, so only types bound to at least one
            // screen appear.
            if (!e.getValue().getScreenBind().isEmpty()) {
                source.m_288197_(() -> Component.m_237113_(" §bbind§f " + e.getKey()
                        + " §7-> §f" + String.join(", ", e.getValue().getScreenBind())), false);
            }
        }
        return 1;
    }

    /**
     * Without an id, exports every font effect and reports the count with the font effect
     * directory; with an id, it exports that one and reports the path that `exportFontEffect`
     * returns.
     */
    private static int exportFontFx(CommandSourceStack source, String id) {
        try {
            if (id == null || id.isBlank()) {
                java.util.List<String> ids = SubtitleAPI.fontEffects();
                for (String fx : ids) {
                    SubtitleAPI.exportFontEffect(fx);
                }
                source.m_288197_(() -> Component.m_237113_("§b[CinematicSubtitles]§f Font effects exported: §e"
                        + ids.size() + " §f-> §e" + StyleConfigLoader.fontfxDir()), false);
                return 1;
            }
            Path path = SubtitleAPI.exportFontEffect(id);
            source.m_288197_(() -> Component.m_237113_("§b[CinematicSubtitles]§f Font effect exported: §e" + path), false);
            return 1;
        } catch (Exception e) {
            // The failure text here is a literal string, not the shared "export.failed"
            // translation key the other exports use.
            source.m_81352_(Component.m_237113_("§c[CinematicSubtitles]§f Export failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int formats(CommandSourceStack source) {
        // Works on a snapshot of the library entries, so the listing is not affected by later
        // changes to the library.
        java.util.List<SubtitleLibrary.Entry> entries = SubtitleLibrary.snapshot();
        if (entries.isEmpty()) {
            success(source, "cinematic_subtitles.command.formats.empty");
            return 1;
        }
        // The header shows the number of entries and the key of whatever `preferredFormat` returns
        // for a null id.
        success(source, "cinematic_subtitles.command.formats.header",
                entries.size(), SubtitleLibrary.preferredFormat(null).key());
        for (SubtitleLibrary.Entry entry : entries) {
            StringBuilder variants = new StringBuilder();
            // The chosen format is found by reference equality and drawn in green brackets; an
            // entry with formats x and y that prefers y prints "x §a[y]§r ".
            for (SubtitleFormat format : entry.formats) {
                variants.append(format == entry.preferred
                        ? "§a[" + format.key() + "]§r "
                        : format.key() + " ");
            }
            // An entry with no source is shown as "default", and otherwise the source name is
            // lowercased.
            String sourceName = entry.source == null ? "default" : entry.source.name().toLowerCase(Locale.ROOT);
            source.m_288197_(() -> Component.m_237113_(" §7- §f" + entry.id
                    + " §8| §7" + variants + "§8| §f" + entry.preferred.key() + " §8(" + sourceName + ")"), false);
        }
        return 1;
    }

    /**
     * An unknown format name makes `SubtitleFormat.from` return null, which is reported as invalid
     * and returns 0 before anything is written.
     */
    private static int prefer(CommandSourceStack source, String id, String formatName) {
        SubtitleFormat format = SubtitleFormat.from(formatName);
        if (format == null) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.prefer.invalid", formatName));
            return 0;
        }
        try {
            // The preference is written under the config root for this id; an I/O or other failure
            // is reported with its message and returns 0.
            SubtitleLibraryScanner.writePlayerPreference(StyleConfigLoader.configRoot(), id, format);
            success(source, "cinematic_subtitles.command.prefer.done", id, format.key());
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("cinematic_subtitles.command.prefer.failed", e.getMessage()));
            return 0;
        }
    }

    /**
     * Shared feedback helper: the key and any arguments are passed through to a translated
     * component, sent lazily through a supplier.
     */
    private static void success(CommandSourceStack source, String key, Object... args) {
        source.m_288197_(() -> Component.m_237110_(key, args), false);
    }

    /**
     * Groups the two cache clears used by the reload subcommand, so texture and animation caches
     * are always cleared together.
     */
    private static final class RenderCaches {
        static void reloadCaches() {
            syvinor.cinematic_subtitles.render.TextureRef.clearCache();
            syvinor.cinematic_subtitles.animation.AnimationRegistry.clearCache();
        }
    }
}
