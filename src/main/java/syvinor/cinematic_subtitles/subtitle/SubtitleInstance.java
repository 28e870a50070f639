package syvinor.cinematic_subtitles.subtitle;

import java.util.ArrayList;
import java.util.List;

import syvinor.cinematic_subtitles.config.CreditsConfig;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;

/**
 * 자막 한 회차의 재생 상태 머신 — 시작, 일시정지, 재개, 중단, 경과 시간 누적,
 * 시점별로 보이는 {@link SubtitleEntry} 계산, 스타일의 InterruptMode 에 따른 중단 처리.
 */
public class SubtitleInstance {

    /** 런타임 상태. */
    public enum State {
        IDLE,
        RUNNING,
        PAUSED,
        /** 중단 페이드/정지 진행 중; {@link SubtitleInstance#getInterruptAlpha()} 참고. */
        TERMINATING,
        TERMINATED,
        COMPLETED      // 전체 길이 경과 또는 requestComplete
    }

    /**
     * 한 시점에 보이는 줄과 그 가시 종료 시각
     * ({@code entry.end + exit tail}, 다음 줄 시작으로 제한).
     */
    public static final class VisibleLine {
        private final SubtitleEntry entry;
        private final double visibleEnd;
        public VisibleLine(SubtitleEntry entry, double visibleEnd) {
            this.entry = entry; this.visibleEnd = visibleEnd;
        }
        public SubtitleEntry getEntry() { return entry; }
        public double getVisibleEnd() { return visibleEnd; }
    }

    private final String type;
    private final SubtitleTable table;
    private final SubtitleStyleConfig style;
    private final CreditsConfig credits;

    private State state = State.IDLE;
    /** 현재 실행 구간의 시작 시각 (nanoTime). */
    private long anchorNanos;
    /**
     * Seconds from finished run segments. While PAUSED, elapsed stays at this value; resume
     * restarts only the anchor, so paused time is never counted.
     */
    private double accumulatedSeconds;
    private double elapsed;
    /** 직전 tick 에서 증가한 경과 시간(초). */
    private double lastTickElapsed;

    /**
     * Lines captured by terminate. They are returned unchanged while TERMINATING, whatever
     * language is asked for.
     */
    private List<VisibleLine> terminatingSnapshot = List.of();
    private long terminateNanos;
    private int terminateFadeMillis;
    /**
     * Language most recently passed to visibleLines, which terminate uses to capture what was on
     * screen. It is "default" until the first non-empty language arrives.
     */
    private String lastLanguage = "default";

    public SubtitleInstance(String type, SubtitleTable table, SubtitleStyleConfig style) {
        this.type = type;
        this.table = table;
        // A null style falls back to the registry default for type. The table's credits take
        // precedence over the style's.
        this.style = style != null ? style : SubtitleTypeRegistry.getOrDefault(type);
        this.credits = table.getCredits() != null ? table.getCredits() : this.style.getCredits();
    }

    public String getType() { return type; }
    public SubtitleTable getTable() { return table; }
    public SubtitleStyleConfig getStyle() { return style; }
    public CreditsConfig getCredits() { return credits; }
    public State getState() { return state; }
    public double getElapsed() { return elapsed; }
    public double getLastTickElapsed() { return lastTickElapsed; }
    public boolean isCredits() { return credits != null; }
    public boolean isPaused() { return state == State.PAUSED; }
    public boolean isRenderable() {
        return state == State.RUNNING || state == State.PAUSED || state == State.TERMINATING;
    }

    /* ===============================================================
     * 수명주기
     * =============================================================== */

    /** 경과 시간을 0 으로 두고 RUNNING 으로 전환. */
    public void start() {
        // Can be called from any state, including after TERMINATED. This is the only way out of a
        // FREEZE TERMINATING state.
        this.anchorNanos = System.nanoTime();
        this.accumulatedSeconds = 0;
        this.elapsed = 0;
        this.lastTickElapsed = 0;
        this.terminatingSnapshot = List.of();
        this.state = State.RUNNING;
    }

    /** RUNNING -> PAUSED. 그때까지의 경과 시간을 누적. */
    public void pause() {
        if (state != State.RUNNING) return;
        accumulate();
        state = State.PAUSED;
    }

    /** PAUSED -> RUNNING. 누적된 경과 시간에서 이어감. */
    public void resume() {
        if (state != State.PAUSED) return;
        anchorNanos = System.nanoTime();
        state = State.RUNNING;
    }

    /**
     * TERMINATED / COMPLETED 가 아니면 style 의 InterruptMode 에 따라 중단:
     * <ul>
     *   <li>{@code IMMEDIATE_CLEAR} -> 즉시 TERMINATED</li>
     *   <li>{@code FREEZE} -> 현재 보이는 줄을 고정한 채 TERMINATING (알파 1 유지)</li>
     *   <li>그 외 -> 보이는 줄이 있으면 종료 애니메이션 길이만큼 페이드하는 TERMINATING,
     *       없으면 즉시 TERMINATED</li>
     * </ul>
     */
    public void terminate() {
        // IDLE is not excluded. Outside IMMEDIATE_CLEAR, the snapshot is then taken at elapsed 0.
        if (state == State.TERMINATED || state == State.COMPLETED) return;
        SubtitleStyleConfig.InterruptMode mode = style.getInterruptMode();
        if (mode == SubtitleStyleConfig.InterruptMode.IMMEDIATE_CLEAR) {
            state = State.TERMINATED;
            terminatingSnapshot = List.of();
            return;
        }
        if (mode == SubtitleStyleConfig.InterruptMode.FREEZE) {
            // FREEZE는 스냅샷을 그대로 100% 알파로 유지.
            terminatingSnapshot = snapshotVisible();
            terminateNanos = System.nanoTime();
            // tick never moves state to TERMINATED while this sentinel is set, so FREEZE stays
            // TERMINATING until start.
            terminateFadeMillis = Integer.MAX_VALUE; // 예약 — tick/getInterruptAlpha 가 페이드 없음으로 해석
            state = State.TERMINATING;
            return;
        }
        // 그 외: 종료 애니메이션 길이만큼 페이드
        List<VisibleLine> snapshot = snapshotVisible();
        if (snapshot.isEmpty()) {
            // 보이는 줄이 없으면 페이드할 것도 없음.
            state = State.TERMINATED;
            terminatingSnapshot = List.of();
            return;
        }
        terminatingSnapshot = snapshot;
        terminateNanos = System.nanoTime();
        // The floor of 1 keeps a 0 ms exit animation from dividing by zero in getInterruptAlpha.
        terminateFadeMillis = Math.max(1, style.getExitAnimation().getDuration());
        state = State.TERMINATING;
    }

    /** RUNNING / PAUSED 를 즉시 COMPLETED 로. */
    public void requestComplete() {
        if (state == State.RUNNING || state == State.PAUSED) {
            state = State.COMPLETED;
            terminatingSnapshot = List.of();
        }
    }

    /**
     * 상태 진행:
     * <ul>
     *   <li>RUNNING -> 경과 시간 갱신; 크레딧이 아니고 전체 길이 + 0.05s 를 넘으면 COMPLETED.</li>
     *   <li>TERMINATING -> 페이드 시간이 지나면 TERMINATED (FREEZE 는 유지).</li>
     * </ul>
     */
    public void tick() {
        switch (state) {
            case RUNNING -> {
                double prev = elapsed;
                updateElapsed();
                // Wall time since the previous tick. Right after resume it covers only the time
                // since resume.
                lastTickElapsed = elapsed - prev;
                // Credits never complete on their own; they end only through requestComplete or
                // terminate. For example, a 10 s table with a 500 ms exit completes once elapsed
                // passes 10.55 s.
                if (!isCredits() && elapsed > getTotalDuration() + 0.05) {
                    state = State.COMPLETED;
                }
            }
            case TERMINATING -> {
                if (terminateFadeMillis != Integer.MAX_VALUE) {
                    double elapsedMs = (System.nanoTime() - terminateNanos) / 1_000_000.0;
                    if (elapsedMs >= terminateFadeMillis) {
                        state = State.TERMINATED;
                        terminatingSnapshot = List.of();
                    }
                }
            }
            default -> {} // IDLE / PAUSED / terminal; no-op
        }
    }

    /** 현재 실행 구간의 경과를 {@link #accumulatedSeconds} 에 더함. */
    private void accumulate() {
        long now = System.nanoTime();
        accumulatedSeconds += (now - anchorNanos) / 1_000_000_000.0;
        elapsed = accumulatedSeconds;
    }

    /** {@link #elapsed} = {@link #accumulatedSeconds} + 현재 실행 구간의 경과. */
    private void updateElapsed() {
        long now = System.nanoTime();
        elapsed = accumulatedSeconds + (now - anchorNanos) / 1_000_000_000.0;
    }

    /* ===============================================================
     * 뷰 (draw-당 read)
     * =============================================================== */

    /**
     * 현재 경과 시점에 보이는 줄 목록.
     *
     * <p>TERMINATING 이면 {@link #terminate()} 때 고정한 스냅샷, RUNNING / PAUSED 가 아니면 빈 목록.
     */
    public List<VisibleLine> visibleLines(String language) {
        if (language != null && !language.isEmpty()) lastLanguage = language;
        if (state == State.TERMINATING) return terminatingSnapshot;
        if (state != State.RUNNING && state != State.PAUSED) return List.of();
        // elapsed changes only in tick, so the visible lines reflect the last tick rather than
        // this draw's instant.
        List<SubtitleEntry> entries = table.entriesFor(language);
        return computeVisible(entries, elapsed);
    }

    /** 마지막 언어, 현재 경과 시점의 가시 줄 불변 사본. */
    private List<VisibleLine> snapshotVisible() {
        List<SubtitleEntry> entries = table.entriesFor(lastLanguage);
        return List.copyOf(computeVisible(entries, elapsed));
    }

    private List<VisibleLine> computeVisible(List<SubtitleEntry> entries, double time) {
        if (entries.isEmpty()) return List.of();
        List<VisibleLine> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            SubtitleEntry e = entries.get(i);
            double tail = exitTail(e);
            double stretch = e.getEnd() + tail;
            // Assumes entries are sorted by start, because the tail is clipped by the next entry
            // in list order.
            double nextStart = (i + 1) < entries.size() ? entries.get(i + 1).getStart() : Double.MAX_VALUE;
            // 종료 꼬리를 더하되 다음 줄 시작에서 자름.
            double visEnd = Math.min(stretch, nextStart);
            // If the next entry starts earlier than this one, the line stays visible only at its
            // own start instant.
            if (visEnd < e.getStart()) visEnd = e.getStart(); // 시작보다 앞서지 않도록
            if (time >= e.getStart() && time <= visEnd) {
                out.add(new VisibleLine(e, visEnd));
            }
        }
        return out;
    }

    /** 줄의 타입 override(등록된 경우) 또는 기본 스타일의 종료 애니메이션 길이(초). */
    private double exitTail(SubtitleEntry e) {
        String override = e.getTypeOverride();
        // An unregistered override type falls back to the instance style's exit tail.
        if (override != null && SubtitleTypeRegistry.contains(override)) {
            SubtitleStyleConfig overrideStyle = SubtitleTypeRegistry.get(override);
            return overrideStyle.getExitAnimation().getDuration() / 1000.0;
        }
        return style.getExitAnimation().getDuration() / 1000.0;
    }

    /** 전체 길이 = 테이블 길이 + 기본 스타일 종료 애니메이션 길이(초). */
    public double getTotalDuration() {
        double exit = style.getExitAnimation().getDuration() / 1000.0;
        // Only the base style's exit counts, not per-line type overrides.
        return table.getDuration() + exit;
    }

    /**
     * 중단 페이드 알파. TERMINATING 페이드 중에는 {@code terminateFadeMillis} 동안 1 -> 0,
     * 그 외(FREEZE 포함)는 1.
     */
    public float getInterruptAlpha() {
        if (state != State.TERMINATING) return 1.0f;
        if (terminateFadeMillis == Integer.MAX_VALUE) return 1.0f; // FREEZE
        double elapsedMs = (System.nanoTime() - terminateNanos) / 1_000_000.0;
        // Example: with a 400 ms fade, 100 ms after terminate gives alpha 0.75. After the fade the
        // alpha stays 0 until tick sets TERMINATED.
        float progress = (float) Math.min(1.0, elapsedMs / terminateFadeMillis);
        return 1.0f - progress;
    }

    /**
     * RUNNING / PAUSED 인데 보이는 줄이 없는가 (줄 사이 공백 구간).
     */
    public boolean isInGap(String language) {
        return (state == State.RUNNING || state == State.PAUSED) && visibleLines(language).isEmpty();
    }

    public boolean isFinished() {
        // IDLE also counts as finished, so an instance that was never started reads as done.
        return state == State.TERMINATED || state == State.COMPLETED || state == State.IDLE;
    }
}
