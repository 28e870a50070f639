// Stand-in for the host (Forge's mod loader and the Minecraft client): it does their part in
// starting cinematic_subtitles, then runs typed lines as the game would.
package host;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import me.moltea.unbound.client.hud.HudLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Starts the mod on a game folder, then reads lines: {@code /command}, {@code tick N},
 * {@code logout} or {@code reload}. Usage: {@code Launcher <gameDir> [--unbound <mode>]}.
 */
public final class Launcher {

    /** The mod's package, scanned for its annotations as the loader scans the mod file. */
    private static final String MOD_PACKAGE = "syvinor/cinematic_subtitles";

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<ResourceManagerReloadListener> reloadListeners;

    private Launcher(List<ResourceManagerReloadListener> reloadListeners) {
        this.reloadListeners = reloadListeners;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && !(args.length == 3 && args[1].equals("--unbound"))) {
            System.err.println("Usage: Launcher <gameDir> [--unbound <mode>]");
            System.exit(2);
        }
        if (args.length == 3) {
            ModList.setLoaded(List.of("cinematic_subtitles", "unbound"));
            HudLayout.setMode(args[2]);
        }
        Launcher game = start(Path.of(args[0]));
        // typed lines show on a terminal already; piped ones are echoed so the output reads as a session
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.print((echo ? "> " + line + "\n" : "") + game.run(line.trim()));
                System.out.flush();
            }
        }
    }

    /** Loads the mod on a game folder (created if absent) and sends the start events, once a JVM. */
    public static Launcher start(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getDeclaredConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        modBus.post(new RegisterShadersEvent(mc.m_91098_()));
        RegisterClientReloadListenersEvent reloads = new RegisterClientReloadListenersEvent();
        modBus.post(reloads);
        Launcher game = new Launcher(reloads.getListeners());
        game.reload();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(game.dispatcher));
        // A player exists from start-up here and no login event is posted, whereas in the game
        // there is no player until a world is joined.
        mc.f_91074_ = new LocalPlayer();
        mc.f_91066_.f_92062_ = false;
        return game;
    }

    /** Runs one typed line and returns what it printed, one message a line, colour codes removed. */
    public String run(String line) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        Minecraft mc = Minecraft.m_91087_();
        if (line.startsWith("/")) {
            CommandSourceStack source = new CommandSourceStack(message -> out.append(message.getString()).append('\n'),
                    message -> out.append("failed: ").append(message.getString()).append('\n'));
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (Exception e) {
                // the game shows a bad line or a command's exception as a failure, and goes on
                out.append("failed: ").append(e.getMessage() != null ? e.getMessage() : e.toString()).append('\n');
            }
        } else if (line.matches("tick \\d+")) {
            int ticks = Integer.parseInt(line.substring(5));
            long start = System.nanoTime();
            for (int i = 1; i <= ticks; i++) {
                // tick i comes when i * 50 ms have passed, as the game ticks 20 times a second
                long wait = start + i * 50_000_000L - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L + 1);
                }
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
            // One GUI frame is rendered after all the ticks, unlike the game, which renders frames
            // between ticks, so only the last state shows.
            GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
            out.append(graphics.draws().isEmpty() ? "nothing drawn\n" : graphics.describe());
        } else if (line.equals("logout")) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            out.append("logged out\n");
        } else if (line.equals("reload")) {
            reload();
            out.append("resources reloaded\n");
        } else {
            out.append("unknown line; type /command, tick N, logout or reload\n");
        }
        return out.toString().replaceAll("§.", "");
    }

    /** Runs the reload listeners, as a resource load does. */
    private void reload() {
        // Listeners run one after another on this thread, unlike the game, which reloads in stages
        // across worker threads and the main thread.
        reloadListeners.forEach(listener -> listener.onResourceManagerReload(Minecraft.m_91087_().m_91098_()));
    }

    /** The classes under the mod's package in the mod file (the folder or jar with its mods.toml). */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Launcher.class.getClassLoader();
        URI modsToml = loader.getResource("META-INF/mods.toml").toURI();
        if (modsToml.getScheme().equals("jar")) {
            FileSystems.newFileSystem(modsToml, Map.of());
        }
        Path dir = Path.of(modsToml).getParent().getParent().resolve(MOD_PACKAGE);
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String name = MOD_PACKAGE + "/" + dir.relativize(file).toString().replace('\\', '/');
                classes.add(Class.forName(name.replace('/', '.').replaceAll("\\.class$", ""), false, loader));
            }
        }
        return classes;
    }
}
