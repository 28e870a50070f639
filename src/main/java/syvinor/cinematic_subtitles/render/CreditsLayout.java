/*
 * Stacks a credits roll into one list of positioned items. build walks the groups first: each
 * group's title, then each member with its paired image placed before or after it. It then walks
 * the sections, recursing into nested ones. Every text line and image is fed to one Column. The
 * Column keeps the running bottom edge, the last image's own spacing and a new-block flag, and top
 * picks each gap from these three. Measuring is done by the supplied functions, so the order of
 * the calls alone decides the positions.
 */
package syvinor.cinematic_subtitles.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.CreditsGroup;
import syvinor.cinematic_subtitles.config.CreditsSection;
import syvinor.cinematic_subtitles.config.InlineImage;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;

/**
 * Vertical layout of a credits roll: the groups, then the sections, as one column of text lines
 * and images with their top edges measured from 0.
 * <p>
 * Minecraft-free: line heights, image sizes and named styles are handed in, so the stacking is
 * pure-logic testable. Padding and scrolling are the renderer's.
 */
public final class CreditsLayout {

    private CreditsLayout() {
    }

    /** One laid-out line of text or image. */
    public static final class Item {
        /** Top edge, from 0 at the top of the content. */
        public final float y;
        /**
         * Same scaled units as y: the line height of the style for text, and the placement's flow
         * height for an image.
         */
        public final float height;
        public final String text;                       // text only
        public final SubtitleStyleConfig style;         // text only, never null there
        public final InlineImage image;                 // image only
        public final ImageSizing.Placement placement;   // image only
        public final int srcW;                          // image only
        /**
         * Source height of the image; 0 for text or when the size is unknown.
         */
        public final int srcH;

        private Item(float y, float height, String text, SubtitleStyleConfig style,
                     InlineImage image, ImageSizing.Placement placement, int srcW, int srcH) {
            this.y = y;
            this.height = height;
            this.text = text;
            this.style = style;
            this.image = image;
            this.placement = placement;
            this.srcW = srcW;
            this.srcH = srcH;
        }

        public boolean isImage() {
            return image != null;
        }
    }

    /**
     * Lay out the credits.
     *
     * @param credits      the credits config
     * @param screenWidth  screen width in pixels, for relative image sizes
     * @param screenHeight screen height in pixels
     * @param lineHeight   the height of one text line in a style, already scaled
     * @param imageSize    source [width, height] of an image path, or {0,0}
     * @param styleByName  a named style, or null when unknown
     * @param scale        the credits scale; spacings and images are multiplied by it
     * @param decorator    turns a title into the text shown
     * @return the items, top to bottom
     */
    public static List<Item> build(CreditsConfig credits, int screenWidth, int screenHeight,
                                   ToDoubleFunction<SubtitleStyleConfig> lineHeight,
                                   Function<String, int[]> imageSize,
                                   Function<String, SubtitleStyleConfig> styleByName,
                                   double scale, UnaryOperator<String> decorator) {
        // One Column serves both groups and sections, so the whole roll is one continuous stack.
        Column column = new Column(credits, screenWidth, screenHeight, lineHeight, imageSize, scale);
        for (CreditsGroup group : credits.getGroups()) {
            // Sets the flag so the group's first item sits groupSpacing below the previous block.
            // A group that adds nothing leaves the flag set, so the gap is not doubled.
            column.startBlock();
            if (!group.getTitle().isBlank()) {
                column.text(decorator.apply(group.getTitle()), credits.getTitleStyle());
            }
            // The override replaces the credits body style for this group's members only; group
            // titles always use the title style.
            SubtitleStyleConfig body = group.getBodyStyleOverride() != null
                    ? group.getBodyStyleOverride() : credits.getBodyStyle();
            List<InlineImage> images = group.getImages();
            for (int i = 0; i < group.getMembers().size(); i++) {
                // The image list is exposed mutable and may be shorter than the members.
                InlineImage image = i < images.size() ? images.get(i) : null;
                // Only an explicit BEFORE puts the image above its member; any other position puts
                // it below.
                boolean before = image != null && image.getPosition() == InlineImage.Position.BEFORE;
                if (before) {
                    column.image(image);
                }
                column.text(group.getMembers().get(i), body);
                if (image != null && !before) {
                    column.image(image);
                }
            }
        }
        for (CreditsSection section : credits.getSections()) {
            column.startBlock();
            // A top-level section has no parent style, so a section without its own style falls
            // back to the credits body style.
            section(column, section, null, credits, styleByName, decorator);
        }
        return column.items;
    }

    /** A section's title, then its items in order; nested sections inherit its style. */
    private static void section(Column column, CreditsSection section, SubtitleStyleConfig parent,
                                CreditsConfig credits, Function<String, SubtitleStyleConfig> styleByName,
                                UnaryOperator<String> decorator) {
        // Style order: the section's own resolved style, then the parent section's resolved style,
        // then the credits body style. A nested section without a style therefore inherits the
        // style its parent ended up with.
        SubtitleStyleConfig style = section.resolveStyle(styleByName);
        if (style == null) {
            style = parent != null ? parent : credits.getBodyStyle();
        }
        if (!section.getTitle().isBlank()) {
            column.text(decorator.apply(section.getTitle()), credits.getTitleStyle());
        }
        // Items are dispatched by runtime type; an item that is not a String, an InlineImage or a
        // CreditsSection is skipped without notice.
        for (Object item : section.getItems()) {
            if (item instanceof String s) {
                column.text(s, style);
            } else if (item instanceof InlineImage image) {
                column.image(image);
            } else if (item instanceof CreditsSection child) {
                // Nested sections do not call startBlock, so they follow the previous item with
                // line or image spacing, not group spacing.
                section(column, child, style, credits, styleByName, decorator);
            }
        }
    }

    /** The growing column: places items one under another with the configured gaps. */
    private static final class Column {
        final List<Item> items = new ArrayList<>();
        final ToDoubleFunction<SubtitleStyleConfig> lineHeight;
        final Function<String, int[]> imageSize;
        final int screenWidth;
        final int screenHeight;
        final double scale;
        final float lineSpacing;
        final float groupSpacing;
        /** Bottom edge of the last item. */
        float bottom = 0f;
        /** The last image's own spacing below it, or -1 when it set none. */
        float spacingBelow = -1f;
        /** The next item opens a new group or top-level section. */
        boolean newBlock = false;

        Column(CreditsConfig credits, int screenWidth, int screenHeight,
               ToDoubleFunction<SubtitleStyleConfig> lineHeight, Function<String, int[]> imageSize,
               double scale) {
            this.lineHeight = lineHeight;
            this.imageSize = imageSize;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.scale = scale;
            // The line and group spacings are scaled once here; image spacings are scaled per
            // image in spacing.
            this.lineSpacing = (float) (credits.getLineSpacing() * scale);
            this.groupSpacing = (float) (credits.getGroupSpacing() * scale);
        }

        void startBlock() {
            newBlock = true;
        }

        void text(String text, SubtitleStyleConfig style) {
            // An empty line takes no space; a whitespace-only one is kept as a spacer line.
            if (text == null || text.isEmpty()) {
                return;
            }
            // Text passes -1, so only the previous image's own spacing below can replace the line
            // spacing.
            float y = top(-1f);
            // A text item records -1 below it, so the next gap falls back to line spacing unless
            // the next item is an image with its own spacing above.
            add(new Item(y, (float) lineHeight.applyAsDouble(style), text, style, null, null, 0, 0), -1f);
        }

        void image(InlineImage image) {
            if (image == null || image.isBlank()) {
                return;
            }
            // A null size array counts as a 0 x 0 source; what that size yields is up to
            // ImageSizing.
            int[] size = imageSize.apply(image.getPath());
            int srcW = size == null ? 0 : size[0];
            int srcH = size == null ? 0 : size[1];
            ImageSizing.Placement placement =
                    ImageSizing.resolve(image, screenWidth, screenHeight, srcW, srcH).scaled(scale);
            float y = top(spacing(image.getSpacingAbove()));
            add(new Item(y, (float) placement.flowHeight(), null, null, image, placement, srcW, srcH),
                    spacing(image.getSpacingBelow()));
        }

        /** An image's own spacing, scaled, or -1 when it set none. */
        private float spacing(int raw) {
            // Any negative raw value means unset, while 0 is a real zero gap. For example raw 8 at
            // scale 1.5 gives 12.
            return raw < 0 ? -1f : (float) (raw * scale);
        }

        /**
         * Top edge of the next item. Between groups the group spacing applies; within one, an
         * image's own spacing on either side replaces the line spacing (the larger wins).
         */
        private float top(float spacingAbove) {
            // The very first item sits at 0 even after startBlock, so the roll has no leading
            // group gap.
            if (items.isEmpty()) {
                return 0f;
            }
            float gap;
            if (newBlock) {
                gap = groupSpacing;
            } else if (spacingAbove < 0f && spacingBelow < 0f) {
                gap = lineSpacing;
            } else {
                // At least one of the two spacings is set here, and an unset one is -1, so the set
                // value wins. For example, spacing below 4 and spacing above 10 give a gap of 10.
                gap = Math.max(spacingAbove, spacingBelow);
            }
            return bottom + gap;
        }

        private void add(Item item, float below) {
            items.add(item);
            // The next top is measured from this item's bottom edge.
            bottom = item.y + item.height;
            spacingBelow = below;
            // Clearing the flag means only the first item after startBlock gets the group gap.
            newBlock = false;
        }
    }
}
