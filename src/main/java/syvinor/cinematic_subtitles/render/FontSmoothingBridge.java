package syvinor.cinematic_subtitles.render;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Small indirection for reading and toggling font smoothing. Until a getter and
 * setter are installed it reports enabled and ignores changes.
 */
public final class FontSmoothingBridge {
    private FontSmoothingBridge() {}

    /**
     * Until install() runs, smoothing reads as enabled and changes are discarded.
     */
    private static volatile BooleanSupplier state = () -> true;
    private static volatile Consumer<Boolean> setter = value -> {};

    public static void install(BooleanSupplier enabledState, Consumer<Boolean> setEnabled) {
        // Null arguments restore the defaults instead of storing a null that would throw on use.
        state = enabledState == null ? () -> true : enabledState;
        setter = setEnabled == null ? value -> {} : setEnabled;
    }

    public static boolean enabled() {
        return state.getAsBoolean();
    }

    public static void setEnabled(boolean value) {
        setter.accept(value);
    }
}
