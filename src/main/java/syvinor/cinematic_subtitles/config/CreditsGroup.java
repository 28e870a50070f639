/*
 * Keeps an ordered list of member lines and a parallel images list, where the image at index i
 * belongs to member i, or is null when that member has none. addMember appends to both lists
 * together so their sizes match. Both getters expose the live lists, so direct edits can break the
 * pairing, and syncImages restores equal sizes.
 */
package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of credits lines with an optional title.
 * Members may optionally be paired with an {@link InlineImage}.
 */
public class CreditsGroup {

    private String title = "";
    private final List<String> members = new ArrayList<>();
    private final List<InlineImage> images = new ArrayList<>();
    private SubtitleStyleConfig bodyStyleOverride;

    public CreditsGroup() {
    }

    /**
     * A null title becomes "", and a null members list adds nothing. Each member goes through
     * addMember, so every one gets a null image slot.
     */
    public CreditsGroup(String title, List<String> members) {
        this.title = title == null ? "" : title;
        if (members != null) {
            for (String m : members) {
                addMember(m, null);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public List<String> getMembers() {
        return members;
    }

    public List<InlineImage> getImages() {
        return images;
    }

    public void addMember(String text) {
        addMember(text, null);
    }

    public void addMember(String text, InlineImage image) {
        // Null text is stored as "", but the image may be null, marking a member with no picture.
        members.add(text == null ? "" : text);
        images.add(image);
    }

    /** Keeps the images list aligned with members list. */
    public void syncImages() {
        // With 3 members and 1 image, two nulls are appended; with 2 members and 4 images, the
        // last two images are removed.
        while (images.size() < members.size()) {
            images.add(null);
        }
        while (images.size() > members.size()) {
            images.remove(images.size() - 1);
        }
    }

    public SubtitleStyleConfig getBodyStyleOverride() {
        return bodyStyleOverride;
    }

    public void setBodyStyleOverride(SubtitleStyleConfig bodyStyleOverride) {
        this.bodyStyleOverride = bodyStyleOverride;
    }
}
