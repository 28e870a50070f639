/*
 * A mutable bean for one overlay image, with defaults: no path, a centred anchor, zero offsets,
 * native size, fixed to the screen and a 500 ms fade-in. The String and Anchor setters turn null
 * into these defaults, so those fields never hold null. The numeric setters store values
 * unchecked.
 */
package syvinor.cinematic_subtitles.config;

/**
 * An image laid over the credits, anchored to the screen or following the scroll.
 */
public class OverlayImage {

    /** Name or path of the image; empty means none. */
    private String path = "";
    /**
     * The point that offsetX and offsetY are measured from; setAnchor keeps it non-null.
     */
    private Anchor anchor = Anchor.CENTER;
    private int offsetX;
    private int offsetY;
    /** Drawn width; 0 means the texture's own width. */
    private int width;
    /** Drawn height; 0 means the texture's own height. */
    private int height;
    /** Moves with the credits content instead of staying at its screen anchor. */
    private boolean followScroll;
    private String entryAnimation = "";
    /** Fade-in length in milliseconds. */
    private int entryDuration = 500;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path == null ? "" : path; }

    public Anchor getAnchor() { return anchor; }
    public void setAnchor(Anchor anchor) { this.anchor = anchor == null ? Anchor.CENTER : anchor; }

    public int getOffsetX() { return offsetX; }
    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    public int getOffsetY() { return offsetY; }
    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }

    public int getWidth() { return width; }
    /**
     * Only 0 has a special meaning; a negative width is stored as given, and so is a negative
     * height.
     */
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public boolean isFollowScroll() { return followScroll; }
    public void setFollowScroll(boolean followScroll) { this.followScroll = followScroll; }

    public void setEntryAnimation(String entryAnimation) {
        this.entryAnimation = entryAnimation == null ? "" : entryAnimation;
    }

    public int getEntryDuration() { return entryDuration; }
    public void setEntryDuration(int entryDuration) { this.entryDuration = entryDuration; }
}
