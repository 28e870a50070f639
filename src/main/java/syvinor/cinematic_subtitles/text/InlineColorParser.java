/*
 * Scans marked-up subtitle text one character at a time into coloured runs and image anchors. Text
 * gathers in a pending buffer. Before any colour or format change, flush turns the buffer into a
 * run with the current top colour and flags and counts its code points, so that image anchors get
 * the right index. Colours live on a stack whose bottom entry is the default: § codes change the
 * top entry or the flags, and angle-bracket markers push, pop or add an image. Anything that
 * matches no marker falls through as literal text.
 */
package syvinor.cinematic_subtitles.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import syvinor.cinematic_subtitles.config.ColorTagRegistry;
import syvinor.cinematic_subtitles.config.IdleAnimationConfig;
import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.config.KeyframeTrack;

/**
 * Turns subtitle text with inline markers into a {@link RichText}.
 *
 * <ul>
 *   <li>{@code <name>text</>} - a named colour tag, looked up in the style's colour-tag map
 *       first, then in {@link ColorTagRegistry}; {@code <#RRGGBB>} or {@code <#AARRGGBB>} - a
 *       literal colour. {@code </>} (or {@code </anything>}) ends the latest colour and goes back
 *       to the one before. A {@code <word>} that names no known tag stays as literal text.</li>
 *   <li>{@code §0}-{@code §9}, {@code §a}-{@code §f} - colours (either case), which also end the
 *       formats; {@code §k §l §m §n §o} - obfuscated, bold, strikethrough, underline, italic;
 *       {@code §r} - back to the default colour with no format.</li>
 *   <li>{@code <img:path>}, {@code <img:path|width|height>} or
 *       {@code <img:path|width|height|source|keyframes>} - an inline image anchored at that point.</li>
 * </ul>
 *
 * <p>Real line breaks are kept in the run text.</p>
 */
public final class InlineColorParser {
    /** Space before and after an inline image, in pixels. */
    private static final double IMAGE_GAP = 2.0;

    private InlineColorParser() {}

    /**
     * Parses {@code raw} into coloured, styled runs and image anchors.
     *
     * @param raw         marked-up text; {@code null} gives an empty text
     * @param defaultArgb colour of text outside any colour marker
     * @param colorTags   the style's colour tags by normalised name; may be {@code null}
     * @return the parsed text, never {@code null}
     */
    public static RichText parse(String raw, int defaultArgb, Map<String, Integer> colorTags) {
        if (raw == null || raw.isEmpty()) return RichText.empty();
        List<RichText.Run> runs = new ArrayList<>();
        List<ImageAnchor> anchors = new ArrayList<>();
        // The bottom entry is the default colour; tags push, closers pop down to it.
        Deque<Integer> colors = new ArrayDeque<>();
        colors.push(defaultArgb);
        // A bit set of RichText format flags: format codes OR into it, and colour codes or §r
        // clear it.
        int flags = 0;
        StringBuilder pending = new StringBuilder();
        // Code points already flushed into runs; added to the pending count, it gives an image
        // anchor's index.
        int flushedChars = 0;
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            // A § at the very end, or one followed by an unknown code, is appended as literal
            // text.
            if (c == '§' && i + 1 < raw.length()) {
                char code = Character.toLowerCase(raw.charAt(i + 1));
                int flag = formatFlag(code);
                int legacy = LegacyFormat.colorOf(code);
                // White is -1 as well, so 'f' is checked by name.
                if (legacy != -1 || code == 'f' || flag != 0 || code == 'r') {
                    // Flushes before changing state, so the text so far keeps its old colour and
                    // flags.
                    flushedChars += flush(runs, pending, colors.peek(), flags);
                    if (flag != 0) {
                        flags |= flag;
                    } else if (code == 'r') {
                        colors.clear();
                        colors.push(defaultArgb);
                        flags = 0;
                    } else {
                        // A colour code replaces the top entry instead of pushing. For example,
                        // default, then <red>, then §9 gives [blue, default], and a </> goes back
                        // to default. With only the default left, the code replaces the bottom
                        // entry, which then stays until §r.
                        colors.pop();
                        colors.push(legacy);
                        flags = 0;
                    }
                    i += 2;
                    continue;
                }
            } else if (c == '<') {
                // A < with no later >, or with another < before the >, is kept as literal text.
                // For example "a<b<c>" keeps the first < and then tries <c>.
                int close = raw.indexOf('>', i + 1);
                String body = close < 0 ? null : raw.substring(i + 1, close);
                if (body != null && body.indexOf('<') < 0) {
                    if (body.startsWith("/")) {
                        flushedChars += flush(runs, pending, colors.peek(), flags);
                        // The bottom entry is never popped, so extra closers do nothing; closers
                        // leave the format flags as they are.
                        if (colors.size() > 1) colors.pop();
                        i = close + 1;
                        continue;
                    }
                    if (body.startsWith("img:")) {
                        // The index counts flushed and pending code points without flushing, so an
                        // image does not split the run around it. For example "ab<img:x>c" gives
                        // index 2 and one run "abc".
                        int at = flushedChars + pending.codePointCount(0, pending.length());
                        anchors.add(new ImageAnchor(at, image(body.substring(4)), IMAGE_GAP));
                        i = close + 1;
                        continue;
                    }
                    // A body that is neither valid hex nor a known tag, such as <word>, falls
                    // through, and its characters, brackets included, are kept as text.
                    Integer color = color(body, colorTags);
                    if (color != null) {
                        flushedChars += flush(runs, pending, colors.peek(), flags);
                        colors.push(color);
                        i = close + 1;
                        continue;
                    }
                }
            }
            pending.append(c);
            i++;
        }
        // The count from this last flush is not needed, because no anchor can follow it.
        flush(runs, pending, colors.peek(), flags);
        return RichText.of(runs, anchors);
    }

    /**
     * The visible text of {@code raw}: every marker removed, escaped newlines left as they are.
     * Named tags are known through {@link ColorTagRegistry} only.
     *
     * @param raw marked-up text; {@code null} gives {@code ""}
     * @return the text without markers
     */
    public static String stripMarkers(String raw) {
        // The colour argument only affects the runs, which are discarded. Tags that exist only in
        // a style's map stay as literal text here.
        return parse(raw, -1, null).plain();
    }

    /** Adds the pending text as a run and returns the code points it held. */
    private static int flush(List<RichText.Run> runs, StringBuilder pending, int argb, int flags) {
        if (pending.length() == 0) return 0;
        // Counts code points, not chars, so a surrogate pair counts once, which matches how the
        // ImageAnchor index is counted.
        int count = pending.codePointCount(0, pending.length());
        runs.add(new RichText.Run(pending.toString(), argb, flags));
        pending.setLength(0);
        return count;
    }

    private static int formatFlag(char code) {
        return switch (code) {
            case 'k' -> RichText.OBFUSCATED;
            case 'l' -> RichText.BOLD;
            case 'm' -> RichText.STRIKETHROUGH;
            case 'n' -> RichText.UNDERLINE;
            case 'o' -> RichText.ITALIC;
            default -> 0;
        };
    }

    /** The colour a tag body names: a literal {@code #RRGGBB}/{@code #AARRGGBB}, else a named tag; null if none. */
    private static Integer color(String body, Map<String, Integer> colorTags) {
        if (body.startsWith("#")) {
            String hex = body.substring(1);
            if ((hex.length() != 6 && hex.length() != 8)
                    || !hex.chars().allMatch(ch -> "0123456789abcdefABCDEF".indexOf(ch) >= 0)) {
                return null;
            }
            return IdleAnimationConfig.parseAnyColor(body);
        }
        // For the same normalised name, the style's own map wins over the registry.
        Integer own = colorTags == null ? null : colorTags.get(ColorTagRegistry.normalize(body));
        return own != null ? own : ColorTagRegistry.resolve(body);
    }

    /**
     * The image of an {@code img:} marker body: {@code path|width|height|source|keyframes}, all but
     * the path optional; keyframes in {@link KeyframeTrack#parseCompact}'s compact form.
     */
    private static InlineImage image(String spec) {
        // Limit -1 keeps empty fields, so "a.png||16" passes an empty width and a height of 16.
        // Fields after the fifth are ignored.
        String[] parts = spec.split("\\|", -1);
        InlineImage image = new InlineImage();
        // Only the path is trimmed; the other fields go to the setters exactly as written.
        image.setPath(parts[0].trim());
        if (parts.length > 1) image.setWidth(parts[1]);
        if (parts.length > 2) image.setHeight(parts[2]);
        if (parts.length > 3) image.setSource(parts[3]);
        if (parts.length > 4) image.setKeyframes(KeyframeTrack.parseCompact(parts[4]));
        return image;
    }
}
