package syvinor.cinematic_subtitles.config;

import java.util.Locale;

/**
 * A particle layer drawn with a subtitle line, using an image as the sprite.
 *
 * <p>Setters clamp their values: counts floor at zero, lifetimes are at least
 * one, and fractions stay in their ranges.</p>
 */
public class ParticleConfig {

    /** Where particles go. */
    public enum Direction {
        /** Up the screen. */
        UP,
        /** Down the screen. */
        DOWN,
        /** Left. */
        LEFT,
        /** Right. */
        RIGHT,
        /** Radially outward - a burst. */
        OUTWARD,
        /** A fixed heading given by {@code angle}. */
        CUSTOM;

        public static Direction from(String raw, Direction fallback) {
            if (raw == null) return fallback;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "up", "rise", "float" -> UP;
                case "down", "fall", "rain" -> DOWN;
                case "left" -> LEFT;
                case "right" -> RIGHT;
                case "outward", "out", "radial", "burst" -> OUTWARD;
                case "custom", "angle" -> CUSTOM;
                default -> fallback;
            };
        }
    }

    /** Image name or path. */
    private String path = "";
    /** How {@link #path} is resolved. */
    private InlineImage.Source source = InlineImage.Source.AUTO;

    /** How many particles there are. */
    private int count = 24;
    /** Base particle size. */
    private double size = 4.0;
    /** Per-particle size randomization, {@code [0, 1]}. */
    private double sizeJitter = 0.4;
    /** Lifetime of one particle, at least 1. */
    private int lifetime = 2500;

    /** Particle speed. */
    private double speed = 20.0;
    private Direction direction = Direction.UP;
    /** Heading in degrees, used by {@link Direction#CUSTOM}. */
    private double angle = -90.0;
    /** Per-spawn angle jitter in degrees. */
    private double angleJitter = 30.0;

    private double gravity = 0.0;
    private double driftX = 0.0;

    /** Peak opacity, {@code [0, 1]}. */
    private double alpha = 1.0;
    /** Fraction of the lifetime spent fading in, {@code [0, 0.9]}. */
    private double fadeIn = 0.15;
    /** Fraction of the lifetime spent fading out, {@code [0, 0.9]}. */
    private double fadeOut = 0.35;
    /** Spin rate. */
    private double spin = 0.0;

    /** Tint applied to the source image. */
    private String tint = "#FFFFFF";
    /** Blend additively instead of drawing over. */
    private boolean additive = true;
    /** Draw over the text instead of under it. */
    private boolean front = false;
    /** Inset from the box edges. */
    private double margin = 16.0;
    /** Keep streaming for as long as the line shows. */
    private boolean loop = true;

    /** Whether this particle layer should run at all. */
    public boolean isEnabled() {
        // Both conditions are needed: a blank path or a count of zero turns the layer off, and
        // setCount turns negatives into zero.
        return !path.isBlank() && count > 0;
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path == null ? "" : path; }

    public InlineImage.Source getSource() { return source; }
    public void setSource(InlineImage.Source source) { this.source = source == null ? InlineImage.Source.AUTO : source; }
    /**
     * Unrecognised text gives AUTO rather than keeping the current source.
     */
    public void setSource(String raw) { this.source = InlineImage.Source.from(raw, InlineImage.Source.AUTO); }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = Math.max(0, count); }

    public double getSize() { return size; }
    public void setSize(double size) { this.size = Math.max(0.0, size); }

    public double getSizeJitter() { return sizeJitter; }
    /**
     * Clamped to [0, 1]: 1.5 gives 1, -0.2 gives 0.
     */
    public void setSizeJitter(double sizeJitter) { this.sizeJitter = Math.max(0.0, Math.min(1.0, sizeJitter)); }

    public int getLifetime() { return lifetime; }
    /**
     * Lifetime is at least 1, so 0 or a negative value becomes 1 and the lifetime is never zero.
     */
    public void setLifetime(int lifetime) { this.lifetime = Math.max(1, lifetime); }

    public double getSpeed() { return speed; }
    /**
     * Speed, angle, gravity, drift and spin are not clamped; any sign is kept.
     */
    public void setSpeed(double speed) { this.speed = speed; }

    public Direction getDirection() { return direction; }
    public void setDirection(Direction direction) { this.direction = direction == null ? Direction.UP : direction; }

    public double getAngle() { return angle; }
    public void setAngle(double angle) { this.angle = angle; }

    public double getAngleJitter() { return angleJitter; }
    /**
     * Stored as a magnitude: -30 and 30 give the same jitter.
     */
    public void setAngleJitter(double angleJitter) { this.angleJitter = Math.abs(angleJitter); }

    public double getGravity() { return gravity; }
    public void setGravity(double gravity) { this.gravity = gravity; }

    public double getDriftX() { return driftX; }
    public void setDriftX(double driftX) { this.driftX = driftX; }

    public double getAlpha() { return alpha; }
    public void setAlpha(double alpha) { this.alpha = Math.max(0.0, Math.min(1.0, alpha)); }

    public double getFadeIn() { return fadeIn; }
    /**
     * Fade-in and fade-out are capped separately at 0.9 each, so together they can still exceed
     * the whole lifetime, e.g. 0.9 + 0.9 = 1.8.
     */
    public void setFadeIn(double fadeIn) { this.fadeIn = Math.max(0.0, Math.min(0.9, fadeIn)); }

    public double getFadeOut() { return fadeOut; }
    public void setFadeOut(double fadeOut) { this.fadeOut = Math.max(0.0, Math.min(0.9, fadeOut)); }

    public double getSpin() { return spin; }
    public void setSpin(double spin) { this.spin = spin; }

    public String getTint() { return tint; }
    /**
     * Null or blank gives white; other text is kept untrimmed and unparsed.
     */
    public void setTint(String tint) { this.tint = tint != null && !tint.isBlank() ? tint : "#FFFFFF"; }

    public boolean isAdditive() { return additive; }
    public void setAdditive(boolean additive) { this.additive = additive; }

    public boolean isFront() { return front; }
    public void setFront(boolean front) { this.front = front; }

    public double getMargin() { return margin; }
    public void setMargin(double margin) { this.margin = Math.max(0.0, margin); }

    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
}
