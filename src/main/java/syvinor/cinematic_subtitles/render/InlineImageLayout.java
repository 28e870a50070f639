package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.text.ImageAnchor;
import syvinor.cinematic_subtitles.text.RichText;

/**
 * Main-flow layout of a {@link RichText} that may carry {@link ImageAnchor}s: interleaves text
 * runs with image boxes along the <em>reading axis</em>.
 * <p>
 * Minecraft-free: text metrics are delegated to a {@link Metrics}, image size to
 * {@link ImageSizing}, so the spacing/stacking geometry is pure-logic testable. The layout itself
 * is a linear stream.
 */
public final class InlineImageLayout {

    private InlineImageLayout() {
    }

    /**
     * Per-glyph-run measurement, delegated so the layout stays Minecraft-free.
     */
    public interface Metrics {
        /** Advance of a text run along the reading axis (∥ to the flow). */
        double textAdvance(RichText text);

        /** Perpendicular extent of a text run. */
        double textCross(RichText text);

        /** Source [width, height] (px) of an image, or {0,0} if it can't be loaded. */
        int[] imageSource(InlineImage image);
    }

    /** A laid-out piece of the main flow. */
    public enum Kind {TEXT, IMAGE}

    /** One positioned piece: a coloured text run or a placed image box. */
    public static final class Piece {
        public final Kind kind;
        public final RichText text;            // TEXT only
        public final InlineImage image;        // IMAGE only
        public final ImageSizing.Placement placement;   // IMAGE only
        public final int srcW;                 // IMAGE only
        public final int srcH;
        public final double offset;            // reading-axis start, relative to the flow origin
        public final double advance;           // text: glyph advance; image: box main extent
        public final double cross;             // perpendicular extent (text run / image box)
        public final double gap;               // image only: gap added before and after the box

        private Piece(Kind kind, RichText text, InlineImage image,
                      ImageSizing.Placement placement, int srcW, int srcH,
                      double offset, double advance, double cross, double gap) {
            this.kind = kind;
            this.text = text;
            this.image = image;
            this.placement = placement;
            this.srcW = srcW;
            this.srcH = srcH;
            this.offset = offset;
            this.advance = advance;
            this.cross = cross;
            this.gap = gap;
        }

        public boolean isImage() {
            return kind == Kind.IMAGE;
        }
    }

    /** The flow: ordered pieces plus the block's total advance + max cross extent. */
    public static final class Result {
        public final List<Piece> pieces;
        /** Total reading-axis extent of the flow. */
        public final double totalAdvance;
        /** Greatest cross extent across pieces. */
        public final double maxCross;

        Result(List<Piece> pieces, double totalAdvance, double maxCross) {
            // An unmodifiable view over the builder list; the layout method keeps no other
            // reference to it.
            this.pieces = Collections.unmodifiableList(pieces);
            this.totalAdvance = totalAdvance;
            this.maxCross = maxCross;
        }

        public boolean hasImages() {
            for (Piece p : pieces) {
                if (p.isImage()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lay out {@code rich}: text runs between image anchors, each anchor's image placed at its
     * character index. Invalid anchors are skipped.
     *
     * @param rich     styled text + image anchors
     * @param m        measurement delegate
     * @param screenW  screen width (for resolving {@code %w}/{@code %h})
     * @param screenH  screen height
     * @param vertical true for a vertical line (the main extent of an image is its box height)
     */
    public static Result layout(RichText rich, Metrics m, int screenW, int screenH, boolean vertical) {
        List<Piece> pieces = new ArrayList<>();
        // Null text or a null metrics delegate yields an empty flow with zero extents.
        if (rich == null || m == null) {
            return new Result(pieces, 0.0D, 0.0D);
        }

        final int charCount = rich.charCount();

        int cursor = 0;                                   // first char index not yet emitted
        double offset = 0.0D;                             // reading-axis cursor, relative to origin
        double maxCross = 0.0D;

        for (ImageAnchor anchor : rich.images()) {
            if (anchor == null || !anchor.isValid()) {
                continue;
            }
            // The index is clamped into [cursor, charCount]. An anchor past the end lands at the
            // end, and an anchor behind the cursor is placed at the cursor, so slices never go
            // backwards. Anchors sharing one index become adjacent images with no text between
            // them.
            int at = Math.max(cursor, Math.min(charCount, anchor.charIndex));
            // emit the text run preceding this anchor
            if (at > cursor) {
                RichText part = rich.slice(cursor, at);
                double adv = m.textAdvance(part);
                double cross = m.textCross(part);
                pieces.add(new Piece(Kind.TEXT, part, null, null, 0, 0, offset, adv, cross, 0.0D));
                offset += adv;
                maxCross = Math.max(maxCross, cross);
            }
            cursor = at;
            // the anchor's image box
            int[] src = m.imageSource(anchor.image);
            // Sources are floored at 1x1 so an unloadable image, reported as {0,0}, still resolves
            // to a box instead of dividing by zero.
            int srcW = src == null || src.length < 1 ? 1 : Math.max(1, src[0]);
            int srcH = src == null || src.length < 2 ? 1 : Math.max(1, src[1]);
            ImageSizing.Placement p = ImageSizing.resolve(anchor.image, screenW, screenH, srcW, srcH);
            // reading-axis main extent + perpendicular cross: Horizontal: width × height;
            // Vertical: height × width.
            double main = vertical ? p.boxH : p.boxW;
            double cross = vertical ? p.boxW : p.boxH;
            double gap = anchor.gap;
            // The gap applies on both sides. Text advancing 30 followed by a 16 px image with gap
            // 2 puts the box at 32 and the next text at 50.
            pieces.add(new Piece(Kind.IMAGE, null, anchor.image, p, srcW, srcH,
                    offset + gap, main, cross, gap));
            offset += gap + main + gap;
            maxCross = Math.max(maxCross, cross);
        }
        // trailing text run
        if (cursor < charCount) {
            RichText part = rich.slice(cursor, charCount);
            double adv = m.textAdvance(part);
            double cross = m.textCross(part);
            pieces.add(new Piece(Kind.TEXT, part, null, null, 0, 0, offset, adv, cross, 0.0D));
            offset += adv;
            maxCross = Math.max(maxCross, cross);
        }
        // totalAdvance includes the trailing gap of a final image.
        return new Result(pieces, offset, maxCross);
    }

}
