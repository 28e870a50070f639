package syvinor.cinematic_subtitles.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import syvinor.cinematic_subtitles.config.DecorationEffect;

/**
 * Pure, deterministic motion math for {@link DecorationEffect}s.
 *
 * <p>Given an effect's configuration and how long its cell has existed
 * ({@code elapsedSeconds}), {@link #evaluate} returns the {@link State} the
 * effect should be drawn with this frame. Because every axis is an analytic
 * function of elapsed time (rather than a per-frame delta) the result is
 * frame-rate independent.
 *
 * <p>Each axis (position X, position Y, rotation, scale) is independent, so
 * all four movement types can run at the same time with different amplitudes
 * and speeds.
 */
public final class DecorationMotion {

    /**
     * Id-specific motion formulas that can be registered from code. An
     * overridden id ignores its built-in config motion and instead returns
     * whatever this function computes from the cell's elapsed time (unless it
     * returns {@code null}). Unregistered ids keep default behaviour.
     */
    private static final Map<String, BiFunction<String, Double, State>> OVERRIDES
            = new ConcurrentHashMap<>();

    private DecorationMotion() {
    }

    /**
     * Registers a custom motion formula for one decoration id (case-insensitive).
     *
     * @param id  decoration id
     * @param fn  receives the id and the elapsed seconds, returns the state to draw
     */
    public static void registerOverride(String id,
                                        BiFunction<String, Double, State> fn) {
        // Blank ids and null functions are ignored. Ids are trimmed and lowercased here and in
        // unregisterOverride, so both address the same key.
        if (id == null || id.isBlank() || fn == null) {
            return;
        }
        OVERRIDES.put(id.trim().toLowerCase(), fn);
    }

    /** Removes a custom motion formula, restoring default motion. */
    public static void unregisterOverride(String id) {
        if (id != null) {
            OVERRIDES.remove(id.trim().toLowerCase());
        }
    }

    /** Removes every custom motion formula. */
    public static void clearOverrides() {
        OVERRIDES.clear();
    }

    /** Draw parameters for one decoration at one instant. */
    public static final class State {
        /** Horizontal drift from the cell's centre. */
        public final float offsetX;
        /** Vertical drift from the cell's centre. */
        public final float offsetY;
        /** Rotation in degrees (0 = upright). */
        public final float rotationDeg;
        /** Uniform scale multiplier (1 = native size). */
        public final float scale;
        /** Opacity multiplier. */
        public final float alpha;

        public State(float offsetX, float offsetY, float rotationDeg, float scale, float alpha) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.rotationDeg = rotationDeg;
            this.scale = scale;
            this.alpha = alpha;
        }
    }

    private static final State NEUTRAL = new State(0F, 0F, 0F, 1F, 1F);

    /**
     * Evaluates the motion of one effect at a point in the cell's life.
     *
     * @param cfg            effect configuration
     * @param elapsedSeconds seconds since the cell was created (negative values count as 0)
     * @return the draw parameters for that instant; {@code NEUTRAL} for null/empty
     */
    public static State evaluate(DecorationEffect cfg, double elapsedSeconds) {
        // A config with an empty path returns the neutral state before any override is consulted.
        if (cfg == null || cfg.getPath().isEmpty()) {
            return NEUTRAL;
        }
        double t = Math.max(0, elapsedSeconds);

        // Id-specific formula: if registered for this decoration, it fully
        // replaces the built-in config motion.
        BiFunction<String, Double, State> override
                = OVERRIDES.get(cfg.getId().toLowerCase());
        // Overrides receive the clamped time, which is never negative. A null result falls through
        // to the config motion below.
        if (override != null) {
            State custom = override.apply(cfg.getId(), t);
            if (custom != null) {
                return custom;
            }
        }

        // Position — both axes are shaped by the MoveAxis waveform.
        float phaseX = (float) (t * cfg.getSpeedX());
        float phaseY = (float) (t * cfg.getSpeedY());
        float dx = cfg.getMoveAxis().wave(phaseX) * cfg.getAmplitudeX();
        float dy = cfg.getMoveAxis().wave(phaseY) * cfg.getAmplitudeY();

        // Rotation: with no amplitude but a non-zero speed it spins continuously;
        // otherwise it wobbles with the rotate axis waveform scaled by the amplitude.
        float rotation;
        // The 1e-6 thresholds treat near-zero floats as zero. Spin example: speed 0.25 at t 3
        // gives 270 degrees. The modulo keeps the angle within one turn, and a negative speed
        // gives a negative angle.
        if (Math.abs(cfg.getAmplitudeDeg()) < 1.0e-6F && Math.abs(cfg.getSpeedDeg()) > 1.0e-6F) {
            rotation = (float) ((t * cfg.getSpeedDeg() * 360.0) % 360.0);
        } else {
            rotation = cfg.getRotateAxis().wave((float) (t * cfg.getSpeedDeg()))
                    * cfg.getAmplitudeDeg();
        }

        // Scale: 1 + amplitude * scale axis waveform (so amplitude 0 = static).
        float scale = 1F + cfg.getScaleAxis().wave((float) (t * cfg.getSpeedScale()))
                * cfg.getAmplitudeScale();
        // The floor keeps a large amplitude from collapsing or flipping the sprite, so scale never
        // drops below 0.01.
        if (scale < 0.01F) {
            scale = 0.01F;
        }

        return new State(dx, dy, rotation, scale, cfg.getAlpha());
    }

    /**
     * Longest of the four movement phase periods, in seconds. {@code 0} when
     * nothing moves.
     */
    public static double cycleSeconds(DecorationEffect cfg) {
        if (cfg == null) {
            return 0;
        }
        // Only speeds count here, so an axis with speed but zero amplitude still counts. Example:
        // speeds 0.5 and 0.2 give periods of 2 s and 5 s, so the result is 5.
        double maxPeriod = 0;
        maxPeriod = Math.max(maxPeriod, period(cfg.getSpeedX()));
        maxPeriod = Math.max(maxPeriod, period(cfg.getSpeedY()));
        maxPeriod = Math.max(maxPeriod, period(cfg.getSpeedDeg()));
        maxPeriod = Math.max(maxPeriod, period(cfg.getSpeedScale()));
        return maxPeriod;
    }

    /** Period {@code 1/|speed|} in seconds, or 0 for a stationary axis. */
    private static double period(float speed) {
        // A near-zero speed returns 0 instead of a huge period.
        return Math.abs(speed) < 1.0e-6 ? 0 : 1.0 / Math.abs(speed);
    }
}
