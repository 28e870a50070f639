/*
 * Marks where an inline image sits in parsed text, along with the gap around it. isValid rejects
 * anchors that have no image, an image that InlineImage reports as blank, or a negative index.
 * rebase moves the index to a new origin and may make it negative.
 */
package syvinor.cinematic_subtitles.text;

import syvinor.cinematic_subtitles.config.InlineImage;

/**
 * An inline image placed in a {@link RichText} at a character index.
 *
 * <p>Immutable. The index counts the code points of visible text before the image.</p>
 */
public final class ImageAnchor {
    /** Code points of visible text before the image. */
    public final int charIndex;
    /** The image drawn at this position. */
    public final InlineImage image;
    /** Space added before and after the image box, in pixels. */
    public final double gap;

    public ImageAnchor(int charIndex, InlineImage image, double gap) {
        this.charIndex = charIndex;
        this.image = image;
        this.gap = gap;
    }

    /** @return {@code true} if there is an image with a path and the index is not negative */
    public boolean isValid() {
        return image != null && !image.isBlank() && charIndex >= 0;
    }

    /**
     * @param start the character index that becomes 0
     * @return a new anchor for the same image at {@code charIndex - start}
     */
    public ImageAnchor rebase(int start) {
        // For example, an anchor at 12 rebased at 10 moves to 2, while one at 5 rebased at 10
        // becomes -3 and then fails isValid.
        return new ImageAnchor(charIndex - start, image, gap);
    }
}
