package syvinor.cinematic_subtitles.config;

/**
 * Layout settings of a subtitle: direction, anchor, offsets and spacing.
 */
public class LayoutConfig {

    private LayoutMode mode = LayoutMode.HORIZONTAL;
    /** Where on screen the block of text is anchored. */
    private Anchor anchor = Anchor.BOTTOM_CENTER;
    private int offsetX = 0;
    private int offsetY = 0;
    /** Extra gap between lines (or columns). */
    private int lineSpacing = 8;
    /** Extra gap between characters within a line. */
    private int charSpacing = 0;

    public LayoutMode getMode() { return mode; }
    /**
     * Null is stored as given, unlike the other config setters; isVertical then returns false.
     */
    public void setMode(LayoutMode mode) { this.mode = mode; }
    public Anchor getAnchor() { return anchor; }
    public void setAnchor(Anchor anchor) { this.anchor = anchor; }
    public int getOffsetX() { return offsetX; }
    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }
    public int getOffsetY() { return offsetY; }
    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }
    public int getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(int lineSpacing) { this.lineSpacing = lineSpacing; }
    public int getCharSpacing() { return charSpacing; }
    public void setCharSpacing(int charSpacing) { this.charSpacing = charSpacing; }

    /**
     * HORIZONTAL and SCROLL_UP both count as not vertical.
     */
    public boolean isVertical() {
        return mode == LayoutMode.VERTICAL_LEFT || mode == LayoutMode.VERTICAL_RIGHT;
    }

    /** Field-by-field copy. */
    public LayoutConfig copy() {
        // Every field is carried over; a field added to the class must be added here too, or
        // copies reset it to its default.
        LayoutConfig c = new LayoutConfig();
        c.mode = this.mode;
        c.anchor = this.anchor;
        c.offsetX = this.offsetX;
        c.offsetY = this.offsetY;
        c.lineSpacing = this.lineSpacing;
        c.charSpacing = this.charSpacing;
        return c;
    }
}
