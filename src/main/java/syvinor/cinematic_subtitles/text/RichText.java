package syvinor.cinematic_subtitles.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Immutable text with per-run colour and style flags and anchored inline images.
 *
 * <p>A {@code RichText} is an ordered list of {@link Run runs}; each run carries its own
 * ARGB colour and bit-mask style flags (see {@link #OBFUSCATED}, {@link #BOLD}, ...).
 * Inline {@link ImageAnchor images} are anchored to character indices rather than stored
 * as run content. Includes typewriter truncation, per-character colour overrides and
 * slicing helpers.
 */
public final class RichText {
    /** Style-flag bit: obfuscated text. */
    public static final int OBFUSCATED = 0x01;
    /** Style-flag bit: bold. */
    public static final int BOLD = 0x02;
    /** Style-flag bit: strikethrough. */
    public static final int STRIKETHROUGH = 0x04;
    /** Style-flag bit: underline. */
    public static final int UNDERLINE = 0x08;
    /** Style-flag bit: italic. */
    public static final int ITALIC = 0x10;

    /** A contiguous run of text sharing a single ARGB colour and style flag set. */
    public static final class Run {
        /** Text content of this run. */
        public final String text;
        /** ARGB colour used for this run. */
        public final int argb;
        /** Bit set of style flags ({@link #OBFUSCATED} .. {@link #ITALIC}); 0 = plain. */
        public final int flags;

        /**
         * Constructs a plain (unstyled) run.
         *
         * @param text run content; {@code null} treated as empty
         * @param argb ARGB colour
         */
        public Run(String text, int argb) {
            this(text, argb, 0);
        }

        /**
         * Constructs a styled run.
         *
         * @param text  run content; {@code null} treated as empty
         * @param argb  ARGB colour
         * @param flags bit set of style flags (OR of the style constants)
         */
        public Run(String text, int argb, int flags) {
            this.text = text == null ? "" : text;
            this.argb = argb;
            this.flags = flags;
        }

        /** @return {@code true} if any style flag is set. */
        public boolean hasStyle() {
            return flags != 0;
        }
    }

    private final List<Run> runs;
    private final List<ImageAnchor> images;
    private final String plain;
    private final int charCount;

    /**
     * Normalises the input: null runs and runs with empty text are dropped, so every stored run
     * holds at least one code point and the slicing loops never meet a zero-length run.
     */
    private RichText(List<Run> source, List<ImageAnchor> anchors) {
        List<Run> cleaned = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int count = 0;
        if (source != null) {
            for (Run r : source) {
                if (r == null || r.text.isEmpty()) continue;
                cleaned.add(r);
                sb.append(r.text);
                // Counts code points, not UTF-16 chars, so a surrogate pair counts as one
                // character; every index in this class uses that unit.
                count += r.text.codePointCount(0, r.text.length());
            }
        }
        this.runs = Collections.unmodifiableList(cleaned);
        this.plain = sb.toString();
        this.charCount = count;
        List<ImageAnchor> valid = new ArrayList<>();
        if (anchors != null) {
            for (ImageAnchor a : anchors) {
                // An index equal to count is kept so an image can sit after the last character;
                // anchors beyond the end are silently dropped.
                if (a != null && a.isValid() && a.charIndex <= count) valid.add(a);
            }
        }
        this.images = Collections.unmodifiableList(valid);
    }

    /**
     * Builds a rich text from explicit runs (no inline images).
     *
     * @param runs the styled runs (may be {@code null}/empty)
     * @return a new {@code RichText}
     */
    public static RichText of(List<Run> runs) {
        return new RichText(runs, List.of());
    }

    /**
     * Builds a rich text from explicit runs plus anchored inline images.
     *
     * @param runs    the styled runs (may be {@code null}/empty)
     * @param anchors image anchors keyed by global character index; invalid/out-of-range ones are dropped
     * @return a new {@code RichText}
     */
    public static RichText of(List<Run> runs, List<ImageAnchor> anchors) {
        return new RichText(runs, anchors);
    }

    /**
     * Builds a single-colour, unstyled rich text.
     *
     * @param text plain text
     * @param argb ARGB colour
     * @return a new single-run {@code RichText}
     */
    public static RichText single(String text, int argb) {
        return single(text, argb, 0);
    }

    /**
     * Builds a single-colour rich text carrying a style flag set.
     *
     * @param text  plain text
     * @param argb  ARGB colour of the run
     * @param flags bit set of style flags ({@link #OBFUSCATED} .. {@link #ITALIC}); 0 = plain
     * @return a new single-run {@code RichText}
     */
    public static RichText single(String text, int argb, int flags) {
        return new RichText(List.of(new Run(text, argb, flags)), List.of());
    }

    /**
     * Builds a single-colour, unstyled rich text exactly like {@link #single(String, int)}.
     *
     * @param text plain text
     * @param argb ARGB colour
     * @return a new single-run {@code RichText}
     */
    public static RichText plain(String text, int argb) {
        return single(text, argb);
    }

    /**
     * Builds an empty rich text.
     *
     * @return an empty {@code RichText}
     */
    public static RichText empty() {
        return new RichText(List.of(), List.of());
    }

    /**
     * @return the (immutable) list of styled runs
     */
    public List<Run> runs() {
        return runs;
    }

    /**
     * @return the (immutable) list of anchored inline images
     */
    public List<ImageAnchor> images() {
        return images;
    }

    /**
     * @return {@code true} if this text contains any anchored inline image
     */
    public boolean hasImages() {
        return !images.isEmpty();
    }

    /**
     * @return the concatenated plain string (without colour or style information)
     */
    public String plain() {
        return plain;
    }

    /**
     * @return {@code true} if the text has no characters and no anchored images
     */
    public boolean isEmpty() {
        return plain.isEmpty() && images.isEmpty();
    }

    /**
     * Returns the number of Unicode code points in the full text.
     *
     * @return total character (code point) count across all runs
     */
    public int charCount() {
        return charCount;
    }

    /**
     * @param index global character index (by code points)
     * @return the colour of the run containing {@code index}; past the end, the last run's colour
     *         (white if there are no runs)
     */
    public int colorAt(int index) {
        int seen = 0;
        for (Run r : runs) {
            int c = r.text.codePointCount(0, r.text.length());
            // A negative index matches the first run here, so it returns the first run's colour.
            if (index < seen + c) return r.argb;
            seen += c;
        }
        // Past the end the last run's colour is used, so a caret or image placed after the text
        // keeps the trailing colour.
        return runs.isEmpty() ? 0xFFFFFFFF : runs.get(runs.size() - 1).argb;
    }

    /**
     * @param index global character index (by code points)
     * @return the style flags of the run containing {@code index} (0 if plain)
     */
    public int flagsAt(int index) {
        int seen = 0;
        for (Run r : runs) {
            int c = r.text.codePointCount(0, r.text.length());
            if (index < seen + c) return r.flags;
            seen += c;
        }
        return runs.isEmpty() ? 0 : runs.get(runs.size() - 1).flags;
    }

    /**
     * Splits the text on newline characters, preserving per-run colour and adjusting
     * {@link ImageAnchor} character indices to be local to each line.
     *
     * @return one {@code RichText} per line, in order
     */
    public List<RichText> splitLines() {
        List<Integer> breaks = new ArrayList<>();
        int idx = 0;
        for (int off = 0; off < plain.length(); ) {
            int cp = plain.codePointAt(off);
            // Records code-point positions of each newline. For "ab\ncd" this gives breaks = [2].
            if (cp == '\n') breaks.add(idx);
            off += Character.charCount(cp);
            idx++;
        }
        int segments = breaks.size() + 1;
        List<RichText> out = new ArrayList<>(segments);
        for (int k = 0; k < segments; k++) {
            int start = (k == 0) ? 0 : breaks.get(k - 1) + 1;
            int end = (k < breaks.size()) ? breaks.get(k) : charCount;
            List<Run> segRuns = sliceRuns(start, end);
            List<ImageAnchor> segAnchors = new ArrayList<>();
            for (ImageAnchor a : images) {
                // Both bounds are inclusive. An anchor on the newline's index goes to the end of
                // the preceding line; one just after it starts the next line at local index 0.
                if (a.charIndex >= start && a.charIndex <= end) segAnchors.add(a.rebase(start));
            }
            out.add(new RichText(segRuns, segAnchors));
        }
        return out;
    }

    /**
     * Returns a copy containing only the first {@code visibleChars} code points (typewriter),
     * keeping only anchored images inside that visible window.
     *
     * @param visibleChars number of code points to keep; {@code Integer.MAX_VALUE} = no-op
     * @return a sliced {@code RichText} (or {@code this} if nothing is cut)
     */
    public RichText limit(int visibleChars) {
        // Returning this is fine because instances are immutable.
        if (visibleChars == Integer.MAX_VALUE || visibleChars >= charCount) return this;
        if (visibleChars <= 0) {
            List<ImageAnchor> atStart = new ArrayList<>();
            // With nothing visible only images anchored before the first character stay.
            for (ImageAnchor a : images) if (a.charIndex == 0) atStart.add(a);
            return new RichText(List.of(), atStart);
        }
        List<Run> out = sliceRuns(0, visibleChars);
        List<ImageAnchor> kept = new ArrayList<>();
        // Inclusive bound: an image right after the last visible character appears together with
        // it. No rebase is needed because the slice starts at 0.
        for (ImageAnchor a : images) if (a.charIndex <= visibleChars) kept.add(a);
        return new RichText(out, kept);
    }

    /**
     * Returns the slice {@code [from, to)} by code-point indices, reusing run boundaries and
     * retaining only the {@link ImageAnchor} anchors inside the window (rebased to slice-local).
     *
     * @param from inclusive start code-point index
     * @param to   exclusive end code-point index
     * @return the sliced {@code RichText}
     */
    public RichText slice(int from, int to) {
        // Clamping makes out-of-range input harmless. For 5 characters, slice(-3, 99) becomes
        // [0,5), and since b is never below a, slice(4, 2) is empty.
        int a = Math.max(0, Math.min(charCount, from));
        int b = Math.max(a, Math.min(charCount, to));
        List<ImageAnchor> kept = new ArrayList<>();
        for (ImageAnchor anchor : images) {
            // Half-open like the text: an anchor exactly at b is not kept, unlike in limit and
            // splitLines.
            if (anchor.charIndex >= a && anchor.charIndex < b) kept.add(anchor.rebase(a));
        }
        return new RichText(sliceRuns(a, b), kept);
    }

    private List<Run> sliceRuns(int from, int to) {
        if (from >= to) return List.of();
        List<Run> out = new ArrayList<>();
        int seen = 0;
        for (Run r : runs) {
            int c = r.text.codePointCount(0, r.text.length());
            int segStart = seen;
            int segEnd = seen + c;
            // Skips runs wholly outside [from, to). Runs that only touch a boundary are skipped as
            // well.
            if (segEnd <= from || segStart >= to) {
                seen = segEnd;
                continue;
            }
            // Converts to run-local code-point bounds. A run covering [3,8) sliced to [5,10) gives
            // localFrom 2, localTo 5.
            int localFrom = Math.max(0, from - segStart);
            int localTo = Math.min(c, to - segStart);
            if (localTo > localFrom) {
                // Offsets are found by code point so a surrogate pair is never split by substring.
                int charFrom = r.text.offsetByCodePoints(0, localFrom);
                int charTo = r.text.offsetByCodePoints(0, localTo);
                out.add(new Run(r.text.substring(charFrom, charTo), r.argb, r.flags));
            }
            seen = segEnd;
        }
        return out;
    }

    /**
     * Returns a copy with each character's colour replaced by an override, coalescing
     * adjacent characters with identical colour and flags into runs.
     *
     * <p>The override receives the character's code-point index within the whole text. Because
     * the override may change colour on any character, the run structure is rebuilt per character.
     * If the override returns 0, the character's original colour is kept.
     *
     * @param tint per-character ARGB override generator (0 = no override); receives code-point index
     * @return a recoloured {@code RichText} (or {@code this} if {@code tint} is {@code null} or there are no runs)
     */
    public RichText withCharTint(IntUnaryOperator tint) {
        if (tint == null || runs.isEmpty()) return this;
        List<Run> out = new ArrayList<>();
        int globalIndex = 0;
        // Colour and flags of the run being accumulated; only meaningful while pending is
        // non-empty.
        int pendingColor = 0;
        int pendingFlags = 0;
        StringBuilder pending = new StringBuilder();
        for (Run r : runs) {
            int offset = 0;
            while (offset < r.text.length()) {
                int cp = r.text.codePointAt(offset);
                String ch = new String(Character.toChars(cp));
                // The operator is called once per code point, with indices ascending from 0 across
                // all runs.
                int override = tint.applyAsInt(globalIndex);
                // Because 0 means no override, fully transparent black can never be applied as a
                // tint.
                int color = (override != 0) ? override : r.argb;
                int flags = r.flags;
                // Adjacent characters merge even across original run boundaries when colour and
                // flags match, so the result may have fewer runs than the source.
                if (pending.length() > 0 && (pendingColor != color || pendingFlags != flags)) {
                    out.add(new Run(pending.toString(), pendingColor, pendingFlags));
                    pending.setLength(0);
                }
                if (pending.length() == 0) {
                    pendingColor = color;
                    pendingFlags = flags;
                }
                pending.append(ch);
                offset += Character.charCount(cp);
                globalIndex++;
            }
        }
        if (pending.length() > 0) out.add(new Run(pending.toString(), pendingColor, pendingFlags));
        // Images are reused as they are because character count and indices do not change.
        return new RichText(out, images);
    }

    @Override
    public String toString() {
        return plain;
    }
}
