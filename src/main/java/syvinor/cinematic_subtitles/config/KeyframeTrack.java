package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A timeline of keyframes that moves an overlay over its lifetime.
 *
 * <p>Each {@link Keyframe} fixes the state <em>from</em> its time onward; the
 * state between two keyframes is interpolated with that keyframe's
 * {@link Easing}. Times are in seconds. Channels not given on a keyframe carry
 * their last value, so a line only needs to state what it changes.</p>
 */
public final class KeyframeTrack {

    /** The neutral state - nothing moved, full size, full alpha. */
    public static final State NEUTRAL = new State(0, 0, 1, 0, 1);

    private static final State[] EMPTY_CACHE = {NEUTRAL};

    private final List<Keyframe> keyframes;

    public KeyframeTrack(List<Keyframe> keyframes) {
        // Null keyframes are dropped. The sort is stable, so keyframes with equal times keep their
        // input order, and resolved then lets the later one's channels win.
        List<Keyframe> sorted = new ArrayList<>();
        if (keyframes != null) {
            for (Keyframe k : keyframes) {
                if (k != null) {
                    sorted.add(k);
                }
            }
        }
        sorted.sort((a, b) -> Double.compare(a.getTime(), b.getTime()));
        // Unmodifiable, so callers of getKeyframes cannot reorder the list and break the sorted
        // order sample relies on.
        this.keyframes = Collections.unmodifiableList(sorted);
    }

    /** Shorthand for building a track from individual keyframes. */
    public static KeyframeTrack of(Keyframe... frames) {
        List<Keyframe> list = new ArrayList<>();
        Collections.addAll(list, frames);
        return new KeyframeTrack(list);
    }

    public boolean isEmpty() {
        return keyframes.isEmpty();
    }

    public List<Keyframe> getKeyframes() {
        return keyframes;
    }

    /**
     * The sampled state at {@code seconds}.
     *
     * <p>Before the first keyframe the track holds its first state; after the
     * last it holds the final state.</p>
     */
    public State sample(double seconds) {
        int count = keyframes.size();
        if (count == 0) {
            return NEUTRAL;
        }
        // A single keyframe, or any time at or before the first, gives the first keyframe's state;
        // its unset channels take the neutral values.
        if (count == 1 || seconds <= keyframes.get(0).getTime()) {
            return state(resolved(0));
        }
        if (seconds >= keyframes.get(count - 1).getTime()) {
            return state(resolved(count - 1));
        }
        int i = 0;
        // Finds the last keyframe at or before seconds. Since seconds is below the last time here,
        // i + 1 always exists, and among equal times the later keyframe is chosen.
        while (i + 1 < count && keyframes.get(i + 1).getTime() <= seconds) {
            i++;
        }
        Keyframe a = keyframes.get(i);
        Keyframe b = keyframes.get(i + 1);
        double[] ra = resolved(i);
        double[] rb = resolved(i + 1);
        double span = b.getTime() - a.getTime();
        // Example: a at 1 s, b at 3 s and seconds 2 give raw 0.5. The guard covers spans too small
        // to divide by.
        double raw = span <= 1e-9 ? 1.0 : (seconds - a.getTime()) / span;
        // The easing of the earlier keyframe shapes the whole segment up to the next one.
        double t = a.getEasing().apply(raw);
        // Clamping comes after easing, so an easing that overshoots cannot push scale below 0 or
        // alpha outside [0, 1]; offsets and rotation are left unclamped.
        return new State(
                (float) (ra[0] + (rb[0] - ra[0]) * t),
                (float) (ra[1] + (rb[1] - ra[1]) * t),
                (float) Math.max(0, ra[2] + (rb[2] - ra[2]) * t),
                (float) (ra[3] + (rb[3] - ra[3]) * t),
                (float) Math.max(0, Math.min(1, ra[4] + (rb[4] - ra[4]) * t)));
    }

    /** Five channels, carrying each non-null value forward from the start. */
    private double[] resolved(int index) {
        double dx = 0, dy = 0, scale = 1, rot = 0, alpha = 1;
        for (int i = 0; i <= index; i++) {
            Keyframe k = keyframes.get(i);
            if (k.getDx() != null) dx = k.getDx();
            if (k.getDy() != null) dy = k.getDy();
            if (k.getScale() != null) scale = k.getScale();
            if (k.getRotationDeg() != null) rot = k.getRotationDeg();
            if (k.getAlpha() != null) alpha = k.getAlpha();
        }
        return new double[]{dx, dy, scale, rot, alpha};
    }

    private State state(double[] r) {
        return new State((float) r[0], (float) r[1], (float) Math.max(0, r[2]),
                (float) r[3], (float) Math.max(0, Math.min(1, r[4])));
    }

    /**
     * Parses the compact form: keyframes separated by {@code ;}, each
     * {@code time@dx,dy,scale,rotDeg,alpha} with empty positional channels to
     * carry forward, e.g. {@code "0@;0.8@16,-4,1.2,8,0.8;3@;3.5@;5@,0"}.
     * Keyframes with an unparseable time are skipped. Returns {@code null} for
     * blank input or when no keyframe could be parsed.
     */
    public static KeyframeTrack parseCompact(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        List<Keyframe> frames = new ArrayList<>();
        for (String part : raw.split(";")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            // Split at the first @ only; a further @ stays in the channel text, fails to parse and
            // leaves that channel unset.
            String[] timeAndChannels = part.split("@", 2);
            Keyframe keyframe = new Keyframe();
            try {
                keyframe.setTime(Double.parseDouble(timeAndChannels[0].trim()));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // A part without @, such as "3", is a time-only keyframe that carries every channel
            // forward. Channels beyond the fifth are ignored, and "5@,0" sets only dy, to 0.
            if (timeAndChannels.length == 2) {
                String[] channels = timeAndChannels[1].split(",");
                Double[] values = new Double[5];
                for (int i = 0; i < channels.length && i < 5; i++) {
                    String v = channels[i].trim();
                    if (v.isEmpty()) {
                        continue;
                    }
                    try {
                        values[i] = Double.parseDouble(v);
                    } catch (NumberFormatException ignored) {
                        // leave null - carried forward like an omitted channel
                    }
                }
                keyframe.setDx(values[0]);
                keyframe.setDy(values[1]);
                keyframe.setScale(values[2]);
                keyframe.setRotationDeg(values[3]);
                keyframe.setAlpha(values[4]);
            }
            frames.add(keyframe);
        }
        return frames.isEmpty() ? null : new KeyframeTrack(frames);
    }

    /** One sampled pose. */
    public static final class State {
        public final float dx;
        public final float dy;
        public final float scale;
        public final float rotationDeg;
        public final float alpha;

        public State(float dx, float dy, float scale, float rotationDeg, float alpha) {
            this.dx = dx;
            this.dy = dy;
            this.scale = scale;
            this.rotationDeg = rotationDeg;
            this.alpha = alpha;
        }

        /** Whether any render transform is needed at all. */
        public boolean isNeutral() {
            // Exact comparison: an interpolated value that has not quite reached its target does
            // not count as neutral.
            return dx == 0 && dy == 0 && scale == 1 && rotationDeg == 0 && alpha == 1;
        }
    }
}
