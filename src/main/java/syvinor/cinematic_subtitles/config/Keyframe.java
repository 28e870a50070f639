/*
 * A mutable bean for one animation keyframe: a time in seconds, five optional channels (dx, dy,
 * scale, rotation in degrees, alpha) and the easing toward the next keyframe. The channels are
 * boxed Doubles so that null can mean unset at this keyframe. Only the easing setter replaces
 * null.
 */
package syvinor.cinematic_subtitles.config;

/**
 * One keyframe of a {@link KeyframeTrack}: the state from {@link #time} onward.
 *
 * <p>A {@code null} channel carries the last value set before it.</p>
 */
public class Keyframe {

    /** Seconds from the start of the track. */
    private double time;
    private Double dx;
    private Double dy;
    private Double scale;
    private Double rotationDeg;
    private Double alpha;
    /** Shapes the way to the next keyframe; never null. */
    private Easing easing = Easing.LINEAR;

    public double getTime() { return time; }
    /**
     * There is no check here, so a negative time or times out of order are stored as given.
     */
    public void setTime(double time) { this.time = time; }

    public Double getDx() { return dx; }
    public void setDx(Double dx) { this.dx = dx; }

    public Double getDy() { return dy; }
    public void setDy(Double dy) { this.dy = dy; }

    public Double getScale() { return scale; }
    public void setScale(Double scale) { this.scale = scale; }

    public Double getRotationDeg() { return rotationDeg; }
    public void setRotationDeg(Double rotationDeg) { this.rotationDeg = rotationDeg; }

    public Double getAlpha() { return alpha; }
    public void setAlpha(Double alpha) { this.alpha = alpha; }

    public Easing getEasing() { return easing; }
    /** Null gives {@link Easing#LINEAR}. */
    public void setEasing(Easing easing) { this.easing = easing == null ? Easing.LINEAR : easing; }
}
