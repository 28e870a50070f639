package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A free-form credits section that may nest other sections and mix text, images and titles.
 *
 * <p>Unlike {@link CreditsGroup} (title + flat members), a {@link CreditsSection}
 * carries an ordered list of heterogeneous items — plain text lines,
 * {@link InlineImage images} and nested {@link CreditsSection sections}. It may point at a
 * named style, or embed a style override that takes precedence.
 */
public class CreditsSection {

    private String title = "";
    private String styleName = "";
    private SubtitleStyleConfig styleOverride;
    private final List<Object> items = new ArrayList<>(); // String | InlineImage | CreditsSection

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName == null ? "" : styleName;
    }

    public SubtitleStyleConfig getStyleOverride() {
        return styleOverride;
    }

    public void setStyleOverride(SubtitleStyleConfig styleOverride) {
        this.styleOverride = styleOverride;
    }

    /** Ordered content: {@link String}, {@link InlineImage} or nested {@link CreditsSection}. */
    public List<Object> getItems() {
        // Read-only view, so items only enter through the add methods and their null and empty
        // filters. The view still reflects later additions.
        return Collections.unmodifiableList(items);
    }

    /** Appends a text line (ignored when null or empty). */
    public void addText(String text) {
        // Only empty text is rejected. A whitespace-only line is stored, but hasContent and
        // bodyCount ignore it.
        if (text != null && !text.isEmpty()) {
            items.add(text);
        }
    }

    /** Appends an inline image (ignored when null). */
    public void addImage(InlineImage image) {
        if (image != null) {
            items.add(image);
        }
    }

    /** Appends a nested child section. */
    public void addSection(CreditsSection child) {
        if (child != null) {
            items.add(child);
        }
    }

    /**
     * Resolves the style for this section: the override if set, otherwise the named style looked
     * up in {@code registry}; {@code null} when neither applies.
     */
    public SubtitleStyleConfig resolveStyle(Function<String, SubtitleStyleConfig> registry) {
        // The override wins even when styleName is also set. Whatever the registry returns, null
        // included, is passed back unchanged.
        if (styleOverride != null) {
            return styleOverride;
        }
        if (!styleName.isBlank() && registry != null) {
            return registry.apply(styleName);
        }
        return null;
    }

    /** {@code true} if the section (or any descendant) carries a title, text or image worth drawing. */
    public boolean hasContent() {
        // A title alone counts as content, even when there are no items.
        if (!title.isBlank()) {
            return true;
        }
        for (Object item : items) {
            if (item instanceof String s && !s.isBlank()) {
                return true;
            }
            if (item instanceof InlineImage image && !image.isBlank()) {
                return true;
            }
            if (item instanceof CreditsSection child && child.hasContent()) {
                return true;
            }
        }
        return false;
    }

    /** Number of body-text entries (strings + images) in this section and all descendants. */
    public int bodyCount() {
        // Titles are not counted, neither this section's nor nested ones, and blank strings and
        // blank images are skipped. Example: items ["A", " ", child with ["B"]] give 2.
        int n = 0;
        for (Object item : items) {
            if (item instanceof String s && !s.isBlank()) {
                n++;
            } else if (item instanceof InlineImage image && !image.isBlank()) {
                n++;
            } else if (item instanceof CreditsSection child) {
                n += child.bodyCount();
            }
        }
        return n;
    }
}
