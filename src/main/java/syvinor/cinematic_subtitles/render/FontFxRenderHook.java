package syvinor.cinematic_subtitles.render;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Hook that can draw something extra around each line of text.
 */
@OnlyIn(Dist.CLIENT)
public interface FontFxRenderHook {

    /** Called before a line is drawn. */
    void beforeLine(Context ctx);

    /** Called after a line is drawn. */
    void afterLine(Context ctx);

    /** Per-line draw context. */
    final class Context {
        /**
         * Every field is final and set once by the constructor, so a context describes one line
         * draw and does not change.
         */
        public final GuiGraphics graphics;
        /** Line position. */
        public final float x;
        public final float y;
        /** Line width and height. */
        public final float width;
        public final float height;
        public final float alpha;
        /** Age of the line in seconds. */
        public final double ageSeconds;
        /** Elapsed time in seconds. */
        public final double elapsedSeconds;
        /** Raw params of the active effect. */
        public final Map<String, Object> params;

        /**
         * beforeLine and afterLine receive the context for the same line.
         */
        public Context(GuiGraphics graphics,
                       float x, float y, float width, float height,
                       float alpha, double ageSeconds, double elapsedSeconds,
                       Map<String, Object> params) {
            this.graphics = graphics;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.alpha = alpha;
            this.ageSeconds = ageSeconds;
            this.elapsedSeconds = elapsedSeconds;
            // The map is stored by reference, so changes the caller makes to it later show through
            // here.
            this.params = params;
        }
    }
}
