/*
 * Checks the sample plan that BlurField.plan builds for a blur amount and a radius. The plan holds
 * one core copy at zero offset with full alpha, plus spread copies that grow with the amount and
 * stop at the radius.
 */
package syvinor.cinematic_subtitles.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BlurFieldTest {

    @Test
    void noBlurLeavesTheCoreAloneAndFadingBlurEndsWithoutAJump() {
        List<BlurField.Sample> none = BlurField.plan(0f, 4f);
        assertEquals(1, none.size());
        assertTrue(none.get(0).core && none.get(0).alpha == 1f && none.get(0).dx == 0f && none.get(0).dy == 0f);
        // A zero radius also yields just the core, whatever the amount.
        assertEquals(1, BlurField.plan(1f, 0f).size());
        // At a tiny amount every spread copy is almost transparent and almost unmoved, so fading
        // the blur to zero ends without a visible jump.
        for (BlurField.Sample s : BlurField.plan(0.002f, 4f)) {
            if (s.core) {
                assertEquals(1f, s.alpha, 0.01f);
            } else {
                assertTrue(s.alpha < 0.01f && Math.hypot(s.dx, s.dy) < 0.01, "copy too strong near 0");
            }
        }
    }

    @Test
    void fullBlurSpreadsToTheRadiusAroundOneCoreWithinTheBudget() {
        List<BlurField.Sample> plan = BlurField.plan(1f, 4f);
        assertEquals(1, plan.stream().filter(s -> s.core).count());
        BlurField.Sample core = plan.stream().filter(s -> s.core).findFirst().orElseThrow();
        assertTrue(core.dx == 0f && core.dy == 0f);
        double reach = plan.stream().filter(s -> !s.core).mapToDouble(s -> Math.hypot(s.dx, s.dy)).max().orElse(0);
        assertEquals(4.0, reach, 0.01);
        assertTrue(plan.stream().allMatch(s -> s.alpha > 0f));
        // Even a 500 px radius stays within one core plus the sample budget shared with
        // GlowLayers.
        assertTrue(BlurField.plan(1f, 500f).size() <= 1 + GlowLayers.SAMPLE_BUDGET);
    }
}
