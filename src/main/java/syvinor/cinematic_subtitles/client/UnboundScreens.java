package syvinor.cinematic_subtitles.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import syvinor.cinematic_subtitles.screen.CinemaScreen;
import syvinor.cinematic_subtitles.screen.ScreenProvider;
import syvinor.cinematic_subtitles.screen.ScreenStage;

/**
 * Optional integration with the Unbound mod. Its {@code HudLayout.mode()} is read
 * reflectively, so there is no compile-time dependency; the whole screen is exposed
 * as one full-screen region labeled with the current mode name. Registration only
 * happens on the client and when the mod is loaded.
 */
public final class UnboundScreens {

    public static final String MODID = "unbound";

    /**
     * Written by init and read once into a local in currentMode, so a single null check covers the
     * invoke.
     */
    private static volatile Method modeMethod;
    private static volatile boolean environmentChecked = false;
    private static volatile boolean environmentUsable = false;
    /** The one provider, so that init on every reload re-registers it rather than adding another. */
    private static final UnboundProvider PROVIDER = new UnboundProvider();

    private UnboundScreens() {
    }

    /** Registers the Unbound screen provider. Safe to call when the mod is absent. */
    public static void init() {
        // The client check comes first, so the client-only HudLayout class is never looked up on a
        // server.
        if (!environmentOk() || !modLoaded(MODID)) {
            return;
        }
        try {
            Class<?> hudLayout = Class.forName("me.moltea.unbound.client.hud.HudLayout");
            modeMethod = hudLayout.getMethod("mode");
        } catch (Throwable t) {
            modeMethod = null;
            return;
        }
        ScreenStage.unregisterProvider(PROVIDER);
        ScreenStage.registerProvider(PROVIDER);
    }

    /** True when running on the client; {@code HudLayout} is client-only. */
    private static boolean environmentOk() {
        // The result is cached after the first call, and a failed check is cached as false. There
        // is no locking, so concurrent first calls may both compute the same value.
        if (!environmentChecked) {
            try {
                Class<?> env = Class.forName("net.minecraftforge.fml.loading.FMLEnvironment");
                Object dist = env.getField("dist").get(null);
                Class<?> distClass = Class.forName("net.minecraftforge.api.distmarker.Dist");
                // Accepts the dist by name or by equality with the CLIENT constant.
                environmentUsable = "CLIENT".equals(String.valueOf(dist))
                        || distClass.getField("CLIENT").get(null).equals(dist);
            } catch (Throwable t) {
                environmentUsable = false;
            }
            environmentChecked = true;
        }
        return environmentUsable;
    }

    private static boolean modLoaded(String modid) {
        try {
            Class<?> modList = Class.forName("net.minecraftforge.fml.ModList");
            Object list = modList.getMethod("get").invoke(null);
            // Any reflection failure counts as "not loaded".
            return (Boolean) list.getClass().getMethod("isLoaded", String.class).invoke(list, modid);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Current HUD mode name, lower-cased, or null when unreadable. */
    public static String currentMode() {
        Method method = modeMethod;
        if (method == null) {
            return null;
        }
        try {
            // mode() is invoked as a static method.
            Object mode = method.invoke(null);
            return mode == null ? null : mode.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** One mode-labeled fullscreen region, or nothing when the mode is unknown. */
    private static final class UnboundProvider implements ScreenProvider {
        @Override
        public List<CinemaScreen> snapshot() {
            String mode = currentMode();
            // An unreadable or blank mode exposes no region. Otherwise there is one region whose
            // id is the lower-cased mode, e.g. "Cinematic" gives "unbound:cinematic".
            if (mode == null || mode.isBlank()) {
                return List.of();
            }
            List<CinemaScreen> screens = new ArrayList<>(1);
            screens.add(CinemaScreen.fullscreen(MODID + ":" + mode));
            return screens;
        }

    }
}
