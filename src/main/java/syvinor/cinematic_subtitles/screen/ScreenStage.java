package syvinor.cinematic_subtitles.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;

/**
 * Static registry with no instances. DECLARED keeps ids lower-cased and in first-insertion order,
 * so declaredIds lists them in that order.
 */
public final class ScreenStage {

    private ScreenStage() {}

    /**
     * {@code "*"} — 매칭 시 무조건 통과. 번들 default 또는 그냥 명시적 와일드카드.
     */
    public static final String ANY = "*";

    /** 등록 화면들 — declare 가 id 단위로 갱신. */
    private static final Map<String, CinemaScreen> DECLARED = new LinkedHashMap<>();

    /** {@link ScreenProvider} 목록 — 활성 스냅샷에 합산. */
    private static final List<ScreenProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    /**
     * 활성 화면 스냅샷 (setActive / clearActive 호출 시 swap).
     */
    private static volatile List<CinemaScreen> active = Collections.emptyList();

    /**
     * Wall-clock ms of the last setActive or clearActive. After reset it is 0, so any leftover
     * active list reads as expired.
     */
    private static volatile long activeAt = 0L;

    /**
     * 활성 스냅샷 유지 윈도 — setActive 이후 이 시간(ms)이 지나면 스냅샷을 비운 것으로 취급.
     */
    public static final long ACTIVE_TTL_MS = 600L;

    /* ============================================================
     *  선언
     * ============================================================ */

    /**
     * 화면 등록 (id 단위 upsert). 전체화면이든 사각형이든 같은 진입.
     */
    public static void declare(CinemaScreen screen) {
        if (screen == null || screen.getId().isBlank()) return;
        // Re-declaring an existing id replaces the screen but keeps its original position in
        // declaredIds. The id was already trimmed by CinemaScreen.
        DECLARED.put(screen.getId().toLowerCase(), screen);
    }

    /** 전체화면 한정 quick path. */
    public static void declare(String id) {
        declare(CinemaScreen.fullscreen(id));
    }

    /** 선언 해제. 등록되어 있지 않으면 no-op. */
    public static void undeclare(String id) {
        if (id == null) return;
        DECLARED.remove(id.trim().toLowerCase());
    }

    /** 현재 선언된 모든 화면 ID — 디버그 / HUD 용. */
    public static List<String> declaredIds() {
        return Collections.unmodifiableList(new ArrayList<>(DECLARED.keySet()));
    }

    /** 등록된 화면 중 해당 ID 가 있는가. */
    public static boolean isDeclared(String id) {
        return id != null && DECLARED.containsKey(id.trim().toLowerCase());
    }

    /* ============================================================
     *  ScreenProvider
     * ============================================================ */

    public static void registerProvider(ScreenProvider provider) {
        if (provider != null) PROVIDERS.add(provider);
    }

    public static void unregisterProvider(ScreenProvider provider) {
        if (provider != null) PROVIDERS.remove(provider);
    }

    /** 등록된 provider 목록 — 디버그 / 테스트용. */
    public static List<ScreenProvider> providers() {
        return Collections.unmodifiableList(new ArrayList<>(PROVIDERS));
    }

    /* ============================================================
     *  Active 스냅샷 관리 (서브시스템 hook 용)
     * ============================================================ */

    /**
     * 활성 화면 스냅샷 갱신 (order 순 정렬). null / 빈 list 면 활성 화면을 비운다.
     *
     * <p>파라미터로 들어온 화면들은 자동으로 DECLARED 에도 추가된다.</p>
     */
    public static void setActive(List<CinemaScreen> screens) {
        if (screens == null || screens.isEmpty()) {
            active = Collections.emptyList();
            activeAt = System.currentTimeMillis();
            return;
        }
        // Copy before sorting, so the caller's list is not reordered and later edits to it don't
        // reach active. The sort is stable, so screens with equal order keep the caller's order.
        List<CinemaScreen> copy = new ArrayList<>(screens);
        copy.sort(Comparator.comparingInt(CinemaScreen::getOrder));
        active = Collections.unmodifiableList(copy);
        activeAt = System.currentTimeMillis();
        // Every screen set active becomes declared as well, and stays declared after it expires or
        // is cleared.
        for (CinemaScreen s : copy) declare(s);
    }

    /** 가변인자 setActive — 코드에서 깔끔한 호출. */
    public static void setActive(CinemaScreen... screens) {
        List<CinemaScreen> list = new ArrayList<>();
        // screens must not be a null array, because Collections.addAll would throw before the
        // empty branch of setActive is reached.
        Collections.addAll(list, screens);
        setActive(list);
    }

    /** 활성 화면 비우기 (전체 클리어 이벤트). 다음 {@code setActive} 까지 빈 상태. */
    public static void clearActive() {
        active = Collections.emptyList();
        activeAt = System.currentTimeMillis();
    }

    /** 활성 화면 스냅샷 — TTL 이 지난 active 는 버리고 provider 결과를 합산, order 순 정렬. */
    public static List<CinemaScreen> activeSnapshot() {
        // A fresh mutable copy is built on each call, so adding provider screens and sorting never
        // touch the published active list.
        List<CinemaScreen> snapshot = new ArrayList<>(active);
        // Expiry only hides the set screens; providers are still queried on every call. For
        // example, setActive at 1000 ms and a read at 1601 ms drops the set screens.
        if (System.currentTimeMillis() - activeAt > ACTIVE_TTL_MS) {
            snapshot.clear();
        }

        // Provider 화면 합산 — Provider 가 던진 예외는 무시 (한 Provider 망가져도 다른 것 동작).
        for (ScreenProvider p : PROVIDERS) {
            try {
                List<CinemaScreen> supplied = p.snapshot();
                if (supplied != null) {
                    snapshot.addAll(supplied);
                    // Provider screens are declared on every read, so they appear in declaredIds
                    // after the first snapshot that includes them.
                    for (CinemaScreen s : supplied) declare(s);
                }
            } catch (Throwable ignored) { }
        }

        // The sort is stable. For equal order, set screens stay ahead of provider screens, and
        // providers keep their registration order.
        if (snapshot.size() > 1) snapshot.sort(Comparator.comparingInt(CinemaScreen::getOrder));
        return snapshot;
    }

    /** 최근 ACTIVE_TTL_MS 안에 갱신됐고 활성 화면이 비어 있지 않은가. */
    public static boolean hasActiveSnapshot() {
        // Only the set list is checked, so this can be false while activeSnapshot still returns
        // provider screens.
        return System.currentTimeMillis() - activeAt <= ACTIVE_TTL_MS && !active.isEmpty();
    }

    /* ============================================================
     *  매칭
     * ============================================================ */

    /**
     * 번들 binding 화면 리스트를 active 스냅샷과 교집합.
     * <ul>
     *   <li>{@code whitelist} 가 null / 비었거나, 유효 id 가 없거나, {@code "*"} 포함 → null (= unbound 통과)</li>
     *   <li>그 외 → active 스냅샷 중 id 가 일치하는 화면 list (active 순서 유지, 비어 있을 수 있음)</li>
     * </ul>
     *
     * @param whitelist 번들의 [binding].screens
     * @return null = unbound, 그 외 = 매칭된 화면 list
     */
    public static List<CinemaScreen> match(List<String> whitelist) {
        // null means unbound, which is different from an empty list meaning bound with no matching
        // active screen. Callers must keep the two apart.
        if (whitelist == null || whitelist.isEmpty()) return null;

        boolean wildcard = false;
        List<String> wanted = new ArrayList<>();
        for (String s : whitelist) {
            if (s == null) continue;
            String trimmed = s.trim();
            if (trimmed.isEmpty()) continue;
            // One wildcard makes the whole list unbound, even alongside concrete ids. For example,
            // ["hud.main", "*"] returns null.
            if (ANY.equalsIgnoreCase(trimmed)) {
                wildcard = true;
                break;
            }
            wanted.add(trimmed.toLowerCase());
        }

        // A whitelist containing only null or blank entries is also treated as unbound.
        if (wildcard || wanted.isEmpty()) return null; // null = unbound 통과

        List<CinemaScreen> matched = new ArrayList<>();
        for (CinemaScreen s : activeSnapshot()) {
            // Every active screen with a wanted id is kept, including duplicates, in sorted
            // snapshot order.
            if (wanted.contains(s.getId().toLowerCase())) matched.add(s);
        }
        return matched;
    }

    /**
     * 번들이 매칭 무관한 unbound(=모든 화면) 인지 빠른 판정.
     */
    public static boolean isUnbound(List<String> whitelist) {
        // When the whitelist is bound, this still builds a full snapshot and calls every provider.
        return match(whitelist) == null;
    }

    /* ============================================================
     *  SubtitleTypeRegistry SCREEN_BIND one-liner shim
     * ============================================================ */

    /**
     * 등록된 type 의 화면 바인딩 교체.
     *
     * @param type          등록된 bundle type 이름
     * @param screenIds     와일드카드 "*" 허용. 빈 배열 = 클리어.
     * @return 해당 type 이 등록되어 있지 않으면 false
     */
    public static boolean bindTypeToScreen(String type, String... screenIds) {
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(type);
        if (style == null) return false;
        List<String> list = new ArrayList<>();
        if (screenIds != null) {
            for (String s : screenIds) {
                if (s == null || s.isBlank()) continue;
                // Ids are trimmed, but case and duplicates are kept, and "*" is stored as given.
                // No ids stores an empty list, which match treats as unbound.
                list.add(s.trim());
            }
        }
        style.setScreenBind(list);
        return true;
    }

    /** 해당 type 의 현재 화면 바인딩 (미등록 type 이면 null). */
    public static List<String> boundScreens(String type) {
        SubtitleStyleConfig style = SubtitleTypeRegistry.get(type);
        return style == null ? null : style.getScreenBind();
    }

    /* ============================================================
     *  테스트 / 라이프사이클
     * ============================================================ */

    /** 모든 상태 초기화. */
    public static void reset() {
        DECLARED.clear();
        PROVIDERS.clear();
        active = Collections.emptyList();
        activeAt = 0L;
    }
}
