/*
 * Keeps at most one running subtitle instance per subtitle type, plus a list of stopped instances
 * that still render while they fade out. trigger builds an instance from a table and the type's
 * style, swaps it into the active map, and moves the displaced instance to the fading list when it
 * is still renderable; terminate and terminateAll make the same move. tickAll advances both groups
 * and then drops finished ones, while getRenderable merges both for drawing. All callers share one
 * instance reached through get().
 */
package syvinor.cinematic_subtitles.subtitle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import syvinor.cinematic_subtitles.CinematicSubtitles;
import syvinor.cinematic_subtitles.config.SubtitleStyleConfig;
import syvinor.cinematic_subtitles.config.SubtitleTypeRegistry;

/**
 * 字幕管理器 - 管理所有活跃的字幕实例
 *
 * <p>每种类型最多一个活跃实例；被覆盖或终止的旧实例若仍可渲染，移入淡出列表。
 */
public class SubtitleManager {

    /**
     * Created when the class loads; the private constructor leaves get() as the only way to reach
     * it.
     */
    private static final SubtitleManager INSTANCE = new SubtitleManager();

    /**
     * 字幕类型 → 活跃实例映射。
     * 每种类型最多一个实例。新触发时替换旧实例。
     */
    private final Map<String, SubtitleInstance> activeInstances = new ConcurrentHashMap<>();

    /**
     * 已停止但仍可渲染的旧实例（淡出中）。
     * terminate()/覆盖时若实例可渲染，移入此列表，
     * 结束后在 tickAll 中移除。
     */
    private final List<SubtitleInstance> fadingInstances = new CopyOnWriteArrayList<>();

    private SubtitleManager() {}

    public static SubtitleManager get() {
        return INSTANCE;
    }

    /**
     * 触发字幕显示。
     * 若该类型已有活跃实例，停止并替换（立即覆盖，不排队）。
     *
     * @param subtitleType 字幕类型
     * @param table        字幕表数据
     */
    public void trigger(String subtitleType, SubtitleTable table) {
        if (subtitleType == null || subtitleType.isEmpty()) {
            CinematicSubtitles.LOGGER.warn("[SubtitleManager] Trigger ignored: empty subtitle type");
            return;
        }
        if (table == null) {
            CinematicSubtitles.LOGGER.warn("[SubtitleManager] Trigger ignored: null table for type '{}'", subtitleType);
            return;
        }

        // 获取该类型的样式配置
        SubtitleStyleConfig style = SubtitleTypeRegistry.getOrDefault(subtitleType);

        // 注入样式配置的每行时长
        if (style.getPerLineDuration() > 0) {
            // The table is swapped for a copy carrying the style's per-line duration only when
            // that value is positive, so a style with zero or a negative value keeps the table's
            // own timing.
            table = table.withPerLineDuration(style.getPerLineDuration());
        }

        SubtitleInstance newInstance = new SubtitleInstance(subtitleType, table, style);
        // put returns whatever instance held this type, so replacing it and fetching the old one
        // happen in one map operation.
        SubtitleInstance oldInstance = activeInstances.put(subtitleType, newInstance);

        if (oldInstance != null) {
            oldInstance.terminate();
            // 旧实例加入淡出列表，结束后移除
            if (oldInstance.isRenderable()) {
                fadingInstances.add(oldInstance);
            }
            CinematicSubtitles.LOGGER.debug(
                    "[SubtitleManager] Type '{}' overridden, previous instance stopped", subtitleType);
        }

        // The new instance starts only after the old one for the same type has been terminated.
        newInstance.start();
        // table here may already be the duration-adjusted copy made above.
        CinematicSubtitles.LOGGER.debug(
                "[SubtitleManager] Triggered type '{}' table '{}' ({} lines, {} track(s))",
                subtitleType, table.getTableId(), table.getLineCount(), table.getTracks().size());
    }

    /**
     * 暂停指定类型的字幕实例
     */
    public void pause(String subtitleType) {
        SubtitleInstance inst = activeInstances.get(subtitleType);
        if (inst != null) {
            inst.pause();
        }
    }

    /**
     * 恢复指定类型的字幕实例
     */
    public void resume(String subtitleType) {
        SubtitleInstance inst = activeInstances.get(subtitleType);
        if (inst != null) {
            inst.resume();
        }
    }

    /**
     * 终止指定类型字幕实例
     */
    public void terminate(String subtitleType) {
        // Removing before terminating means getInstance stops returning this instance at once.
        SubtitleInstance inst = activeInstances.remove(subtitleType);
        if (inst != null) {
            inst.terminate();
            // 可渲染才加入淡出列表
            if (inst.isRenderable()) {
                fadingInstances.add(inst);
            }
            CinematicSubtitles.LOGGER.debug("[SubtitleManager] Terminated type '{}'", subtitleType);
        }
    }

    /**
     * 终止所有活跃字幕
     */
    public void terminateAll() {
        for (Map.Entry<String, SubtitleInstance> entry : activeInstances.entrySet()) {
            SubtitleInstance inst = entry.getValue();
            inst.terminate();
            if (inst.isRenderable()) {
                fadingInstances.add(inst);
            }
        }
        activeInstances.clear();
    }

    /**
     * 每Tick更新所有活跃字幕
     */
    public void tickAll() {
        // 活跃实例
        for (SubtitleInstance inst : activeInstances.values()) {
            // Every instance is ticked before the cleanup below, so one that finishes during this
            // tick is removed in the same call.
            inst.tick();
        }
        // 淡出中的旧实例
        for (SubtitleInstance inst : fadingInstances) {
            inst.tick();
        }

        // 清理已结束的实例
        activeInstances.entrySet().removeIf(e -> e.getValue().isFinished());
        fadingInstances.removeIf(SubtitleInstance::isFinished);
    }

    /**
     * 获取指定类型的活跃字幕实例
     */
    public SubtitleInstance getInstance(String subtitleType) {
        return activeInstances.get(subtitleType);
    }

    /**
     * 获取所有活跃实例（只读视图）
     */
    public Map<String, SubtitleInstance> getActiveInstances() {
        // A read-only view rather than a copy, so it reflects later triggers and removals.
        return Collections.unmodifiableMap(activeInstances);
    }

    /**
     * 获取所有需要渲染的实例（活跃 + 淡出中）。
     */
    public Collection<SubtitleInstance> getRenderable() {
        // Returns a fresh list with active instances first, then fading ones; changing it does not
        // affect the manager.
        List<SubtitleInstance> all = new ArrayList<>(activeInstances.size() + fadingInstances.size());
        all.addAll(activeInstances.values());
        all.addAll(fadingInstances);
        return all;
    }

    /**
     * 是否有任何活跃或淡出中的字幕。
     */
    public boolean hasAny() {
        return !activeInstances.isEmpty() || !fadingInstances.isEmpty();
    }

    /**
     * 清空所有实例
     */
    public void clear() {
        // Instances are dropped without terminate() and are not moved to the fading list, so they
        // stop ticking and rendering immediately.
        activeInstances.clear();
        fadingInstances.clear();
    }
}
