/*
 * Holds every setting for a credits roll: title and body styles, the flat groups and free-form
 * sections to show, spacing and padding, background and overlay images, end behaviour,
 * remote-source options, a global scale, optional title decoration bars and a clip rectangle.
 * Several setters normalise their input, turning null strings into "" or a fallback and clamping
 * scale and decoration count. hasContent reports whether any section or group has something to
 * draw. decorateTitle adds bars around a title. The default styles come from two static factories
 * that also serve as the field initialisers.
 */
package syvinor.cinematic_subtitles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level credits configuration.
 */
public class CreditsConfig {

    public enum EndBehavior {
        STOP,
        HOLD,
        LOOP;

        /**
         * Returns fallback for null, empty or unknown input. Otherwise it trims and lower-cases
         * the text, so " Hold " maps to HOLD.
         */
        public static EndBehavior from(String raw, EndBehavior fallback) {
            if (raw == null) return fallback;
            String key = raw.trim().toLowerCase();
            return switch (key) {
                case "stop" -> STOP;
                case "hold" -> HOLD;
                case "loop" -> LOOP;
                default -> fallback;
            };
        }
    }

    /**
     * Each factory call builds a new SubtitleStyleConfig, so every CreditsConfig starts with its
     * own style objects rather than shared ones.
     */
    private SubtitleStyleConfig titleStyle = defaultTitleStyle();
    private SubtitleStyleConfig bodyStyle = defaultBodyStyle();
    /**
     * setGroups replaces the whole list reference instead of editing it. Being volatile, the new
     * reference becomes visible to other threads. getGroups hands out the live list.
     */
    private volatile List<CreditsGroup> groups = new ArrayList<>();
    /** Free-form, possibly nested sections. */
    private final List<CreditsSection> sections = new ArrayList<>();
    /**
     * Has no default, and setParticles accepts null, so callers must expect null.
     */
    private ParticleConfig particles;
    private int scrollSpeed = 40;
    private int lineSpacing = 12;
    private int groupSpacing = 40;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private String backgroundImage = "";
    private String backgroundFit = "cover";
    private final List<OverlayImage> overlayImages = new ArrayList<>();
    private EndBehavior endBehavior = EndBehavior.STOP;
    private boolean remoteEnabled = false;
    private String remoteUrl = "";
    private String remoteFallbackFile = "";
    private int remoteCacheTtl = 3600;
    /** Global visual scale multiplier, clamped to [0.05, 8.0]. */
    private double scale = 1.0;
    /** Optional "-----" bars drawn around the title text. */
    private boolean titleDecorEnabled = false;
    private String titleDecorChar = "-";
    private int titleDecorCount = 10;
    private String titleDecorGap = " ";

    /**
     * Clip rectangle. {@code clipW <= 0} or {@code clipH <= 0} disables clipping.
     */
    private int clipX = 0;
    /**
     * All four clip values start at 0, so clipping is off until both width and height are set
     * above zero.
     */
    private int clipY = 0;
    private int clipW = 0;
    private int clipH = 0;

    public SubtitleStyleConfig getTitleStyle() {
        return titleStyle;
    }

    public void setTitleStyle(SubtitleStyleConfig titleStyle) {
        this.titleStyle = titleStyle;
    }

    public SubtitleStyleConfig getBodyStyle() {
        return bodyStyle;
    }

    public void setBodyStyle(SubtitleStyleConfig bodyStyle) {
        this.bodyStyle = bodyStyle;
    }

    public List<CreditsGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<CreditsGroup> groups) {
        // A null list is swapped for a new empty one, so hasContent and getGroups never see a null
        // list.
        this.groups = groups == null ? new ArrayList<>() : groups;
    }

    /**
     * Free-form credits sections (nested title/text/image blocks).
     */
    public List<CreditsSection> getSections() {
        // Returns the live, final list; sections are added by mutating it, since there is no
        // setter.
        return sections;
    }

    public ParticleConfig getParticles() {
        return particles;
    }

    public void setParticles(ParticleConfig particles) {
        this.particles = particles;
    }

    /** {@code true} when there is anything (non-blank text or an image) worth drawing. */
    public boolean hasContent() {
        // Sections are checked first and the first one with content returns true. A group counts
        // when its title is non-blank or any member is non-null and non-blank. With no sections
        // and no groups the result is false.
        for (CreditsSection section : sections) {
            if (section.hasContent()) return true;
        }
        for (CreditsGroup group : groups) {
            if (!group.getTitle().isBlank()) return true;
            for (String member : group.getMembers()) {
                // The null check is needed because getMembers exposes a live list that callers can
                // fill directly, bypassing addMember's null-to-"" rule.
                if (member != null && !member.isBlank()) return true;
            }
        }
        return false;
    }

    public int getScrollSpeed() {
        return scrollSpeed;
    }

    public void setScrollSpeed(int scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getGroupSpacing() {
        return groupSpacing;
    }

    public void setGroupSpacing(int groupSpacing) {
        this.groupSpacing = groupSpacing;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        // Null becomes "", so callers can test for no background with isEmpty.
        this.backgroundImage = backgroundImage == null ? "" : backgroundImage;
    }

    public String getBackgroundFit() {
        return backgroundFit;
    }

    public void setBackgroundFit(String backgroundFit) {
        this.backgroundFit = backgroundFit;
    }

    public List<OverlayImage> getOverlayImages() {
        // Live, final list; overlays are added by mutating it.
        return overlayImages;
    }

    public EndBehavior getEndBehavior() {
        return endBehavior;
    }

    public void setEndBehavior(EndBehavior endBehavior) {
        this.endBehavior = endBehavior;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl == null ? "" : remoteUrl;
    }

    public String getRemoteFallbackFile() {
        return remoteFallbackFile;
    }

    public void setRemoteFallbackFile(String remoteFallbackFile) {
        this.remoteFallbackFile = remoteFallbackFile == null ? "" : remoteFallbackFile;
    }

    public int getRemoteCacheTtl() {
        return remoteCacheTtl;
    }

    public void setRemoteCacheTtl(int remoteCacheTtl) {
        this.remoteCacheTtl = remoteCacheTtl;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Clamps into [0.05, 8.0]: 10 becomes 8.0, 0 becomes 0.05 and 1.5 is kept.
        this.scale = Math.max(0.05, Math.min(8.0, scale));
    }

    public boolean isTitleDecorEnabled() {
        return titleDecorEnabled;
    }

    public void setTitleDecorEnabled(boolean titleDecorEnabled) {
        this.titleDecorEnabled = titleDecorEnabled;
    }

    public String getTitleDecorChar() {
        // Falls back to "-" when the field is null or empty, matching the setter's rule.
        return titleDecorChar == null || titleDecorChar.isEmpty() ? "-" : titleDecorChar;
    }

    public void setTitleDecorChar(String titleDecorChar) {
        this.titleDecorChar = titleDecorChar == null || titleDecorChar.isEmpty() ? "-" : titleDecorChar;
    }

    public int getTitleDecorCount() {
        return titleDecorCount;
    }

    public void setTitleDecorCount(int titleDecorCount) {
        // Anything below 1 is raised to 1, so 0 or -5 both store 1.
        this.titleDecorCount = Math.max(1, titleDecorCount);
    }

    public String getTitleDecorGap() {
        return titleDecorGap;
    }

    public void setTitleDecorGap(String titleDecorGap) {
        this.titleDecorGap = titleDecorGap == null ? "" : titleDecorGap;
    }

    public int getClipX() {
        return clipX;
    }

    public void setClipX(int clipX) {
        this.clipX = clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public void setClipY(int clipY) {
        this.clipY = clipY;
    }

    public int getClipW() {
        return clipW;
    }

    public void setClipW(int clipW) {
        this.clipW = clipW;
    }

    public int getClipH() {
        return clipH;
    }

    public void setClipH(int clipH) {
        this.clipH = clipH;
    }

    /** {@code true} when both clip width and height are positive (i.e. clipping is active). */
    public boolean isClipEnabled() {
        // Example: clipW = 100 with clipH = 0 gives false, so no clipping is applied.
        return clipW > 0 && clipH > 0;
    }

    /** Wraps {@code title} with the configured decoration bars (unchanged when disabled). */
    public String decorateTitle(String title) {
        // When decoration is off, or the title is null or blank, the input is returned as is, so
        // null stays null.
        if (!titleDecorEnabled || title == null || title.isBlank()) return title;
        // Example: char "=", count 3 and gap " " turn "Cast" into "=== Cast ===".
        String bar = getTitleDecorChar().repeat(Math.max(1, titleDecorCount));
        String gap = titleDecorGap;
        return bar + gap + title + gap + bar;
    }

    /**
     * Configures the nested font, layout and animation objects of a new style: a larger gold
     * glowing font, centred, with 600 ms fades.
     */
    public static SubtitleStyleConfig defaultTitleStyle() {
        SubtitleStyleConfig s = new SubtitleStyleConfig();
        s.setType("credits_title");
        s.getFont().setSize(32);
        s.getFont().setColor("#FFD54F");
        s.getFont().setGlow(true);
        s.getFont().setGlowColor("#FFB300");
        s.getFont().setGlowRadius(6);
        s.getFont().setOutlineColor("#3E2723");
        s.getFont().setOutlineWidth(2);
        s.getLayout().setAnchor(Anchor.CENTER);
        s.getLayout().setLineSpacing(20);
        s.getEntryAnimation().setPreset("fade_in");
        s.getEntryAnimation().setDuration(600);
        s.getExitAnimation().setPreset("fade_out");
        s.getExitAnimation().setDuration(600);
        return s;
    }

    /**
     * The same shape as the title style, but with a smaller plain font, no glow, a fade_up entry
     * and 500 ms timings.
     */
    public static SubtitleStyleConfig defaultBodyStyle() {
        SubtitleStyleConfig s = new SubtitleStyleConfig();
        s.setType("credits_body");
        s.getFont().setSize(20);
        s.getFont().setColor("#E0E0E0");
        s.getFont().setOutlineColor("#000000");
        s.getFont().setOutlineWidth(1);
        s.getLayout().setAnchor(Anchor.CENTER);
        s.getLayout().setLineSpacing(10);
        s.getEntryAnimation().setPreset("fade_up");
        s.getEntryAnimation().setDuration(500);
        s.getExitAnimation().setPreset("fade_out");
        s.getExitAnimation().setDuration(500);
        return s;
    }
}
