package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Grouping of a segment sequence into runs that share the same placement style.
 * <p>
 * This class is pure (Minecraft-free):
 * <ul>
 *   <li>{@link Key} — the grouping key (the style fields that affect a block's placement);</li>
 *   <li>{@link #group} — partition a key sequence into maximal same-style runs, using strict
 *       equality on the key fields.</li>
 * </ul>
 */
public final class LineGrouping {

    private LineGrouping() {
    }

    /**
     * The grouping key: the style fields that affect a block's placement/layout. Two segments with
     * equal keys are the same-style run; differing keys isolate them into separate blocks.
     *
     * @param vertical    orientation ({@code true} = vertical block)
     * @param anchor      anchor name (null becomes empty)
     * @param offsetX     block offset x
     * @param offsetY     block offset y
     * @param lineSpacing extra pixels between lines
     * @param charSpacing extra pixels between characters
     * @param screens     segment screens value, or null
     */
    public static final class Key {
        public final boolean vertical;
        public final String anchor;
        public final int offsetX;
        public final int offsetY;
        public final int lineSpacing;
        public final int charSpacing;
        public final String screens;

        public Key(boolean vertical, String anchor, int offsetX, int offsetY, int lineSpacing, int charSpacing) {
            this(vertical, anchor, offsetX, offsetY, lineSpacing, charSpacing, null);
        }

        public Key(boolean vertical, String anchor, int offsetX, int offsetY, int lineSpacing,
                   int charSpacing, String screens) {
            this.vertical = vertical;
            // A null anchor is stored as "", so keys built with null and with "" compare equal.
            this.anchor = anchor == null ? "" : anchor;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.lineSpacing = lineSpacing;
            this.charSpacing = charSpacing;
            // Screens are not normalised, so a null value and "" are different keys.
            this.screens = screens;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            // equals and hashCode cover the same seven fields, so Key also behaves correctly in
            // hash-based collections.
            return vertical == k.vertical && offsetX == k.offsetX && offsetY == k.offsetY
                    && lineSpacing == k.lineSpacing && charSpacing == k.charSpacing
                    && anchor.equals(k.anchor) && Objects.equals(screens, k.screens);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vertical, anchor, offsetX, offsetY, lineSpacing, charSpacing, screens);
        }

        @Override
        public String toString() {
            return (vertical ? "V" : "H") + "/" + anchor + "/" + offsetX + "," + offsetY
                    + "/" + lineSpacing + "/" + charSpacing + (screens == null ? "" : "@" + screens);
        }
    }

    /**
     * Partition a sequence of keys (one per segment, in order) into maximal same-style runs.
     * Each inner {@code int[2]} is a half-open {@code [start, end)} range over the input; adjacent
     * equal keys are merged into one run.
     */
    public static List<int[]> group(List<Key> keys) {
        List<int[]> groups = new ArrayList<>();
        if (keys == null || keys.isEmpty()) {
            return groups;
        }
        int start = 0;
        Key current = keys.get(0);
        // Only neighbours merge. Keys A,A,B,A yield [0,2), [2,3), [3,4), and the repeated A stays
        // a separate run.
        for (int i = 1; i < keys.size(); i++) {
            Key next = keys.get(i);
            if (!same(current, next)) {
                groups.add(new int[]{start, i});
                start = i;
                current = next;
            }
        }
        // The last run is always closed here, so the ranges cover every index from 0 to size with
        // no gaps.
        groups.add(new int[]{start, keys.size()});
        return groups;
    }

    /**
     * {@code true} iff two keys are equal on the grouping fields, i.e. they may share a block.
     * Null keys compare equal only to a null key.
     */
    private static boolean same(Key a, Key b) {
        // Null entries are allowed in the list; consecutive nulls form one run.
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }
}
