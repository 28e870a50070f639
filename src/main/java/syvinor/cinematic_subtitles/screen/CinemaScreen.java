package syvinor.cinematic_subtitles.screen;

/**
 * Immutable screen rectangle. The id and label are trimmed, and null becomes "". ScreenStage
 * lower-cases ids for its lookups, so "HUD.main" and "hud.main" count as the same screen there.
 */
public final class CinemaScreen {

    /** 식별자 ({@code "hud.main"} / {@code "map.overview"} ...) — 번들 {@code [binding].screens} 매칭 키. */
    private final String id;
    /** 사각형 좌표 / 크기 ({@code width} 또는 {@code height} 가 0 이하이면 전체화면 취급). */
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    /** 정렬 key (작을수록 앞). */
    private final int order;
    /** HUD / 디버그용 라벨 (없어도 됨). */
    private final String label;

    private CinemaScreen(String id, int x, int y, int width, int height, int order, String label) {
        // A null or blank id ends up as "". ScreenStage.declare skips such a screen, but it can
        // still appear in an active list.
        this.id = id == null ? "" : id.trim();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.order = order;
        this.label = label == null ? "" : label.trim();
    }

    /** 전체화면 (좌표 0, 크기 0). 단일 화면 게임이나 화면 분리 없는 모드는 이걸로 충분. */
    public static CinemaScreen fullscreen(String id) {
        return new CinemaScreen(id, 0, 0, 0, 0, 0, null);
    }

    public static CinemaScreen fullscreen(String id, int order) {
        return new CinemaScreen(id, 0, 0, 0, 0, order, null);
    }

    /** 분할 화면용 — 사각형. {@code order} 는 0. */
    public static CinemaScreen window(String id, int x, int y, int width, int height) {
        return new CinemaScreen(id, x, y, width, height, 0, null);
    }

    public static CinemaScreen window(String id, int x, int y, int width, int height, int order) {
        return new CinemaScreen(id, x, y, width, height, order, null);
    }

    public static CinemaScreen of(String id, int x, int y, int width, int height, int order, String label) {
        return new CinemaScreen(id, x, y, width, height, order, label);
    }

    public String getId() { return id; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getOrder() { return order; }
    public String getLabel() { return label; }

    /** 폭 또는 높이가 0 이하이면 전체화면. */
    public boolean isFullscreen() {
        // Only one side has to be non-positive. For example, 0x100 counts as fullscreen, and
        // toString then omits x and y.
        return width <= 0 || height <= 0;
    }

    @Override
    public String toString() {
        return isFullscreen()
                ? id + "(fullscreen)"
                : id + "(" + x + "," + y + " " + width + "x" + height + ")";
    }
}
