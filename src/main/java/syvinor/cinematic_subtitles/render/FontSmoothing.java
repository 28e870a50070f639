package syvinor.cinematic_subtitles.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces NEAREST/NEAREST sampling on the font textures with LINEAR/LINEAR.
 *
 * Font textures are every registered texture whose path contains "font"; they
 * are found through the private {@link TextureManager} field {@code byPath}
 * ({@code Map<ResourceLocation, AbstractTexture>}), read reflectively.
 *
 * All GL and reflection work is wrapped so a failure degrades to "stop
 * smoothing" rather than crashing.
 */
@OnlyIn(Dist.CLIENT)
public final class FontSmoothing {
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles/FontSmoothing");

    /**
     * Volatile so a change made on any thread is seen by the next scan.
     */
    private static volatile boolean enabled = true;
    /**
     * Nothing in this class clears this once set; setEnabled does not reset it.
     */
    private static volatile boolean failed = false;
    private static Field byPathField;
    /** Textures already smoothed, so we don't re-apply every frame. */
    private static final Set<AbstractTexture> PROCESSED = Collections.newSetFromMap(new WeakHashMap<>());

    private FontSmoothing() {
    }

    /**
     * Toggle smoothing; disabling puts the smoothed textures back to nearest filtering and clears
     * the processed set so re-enabling reapplies.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            PROCESSED.forEach(texture -> applyFilter(texture, 9728)); // GL_NEAREST
            PROCESSED.clear();
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Scan registered textures and switch every font texture to linear filtering.
     * Textures that were already processed are skipped.
     */
    public static void ensureSmoothed() {
        if (!enabled || failed) {
            return;
        }
        Map<ResourceLocation, AbstractTexture> map = byPath();
        if (map == null || map.isEmpty()) {
            return;
        }
        for (Map.Entry<ResourceLocation, AbstractTexture> entry : map.entrySet()) {
            String path = entry.getKey().m_135815_();
            // Any path containing "font" anywhere matches, not only a font directory.
            if (!path.contains("font")) {
                continue;
            }
            AbstractTexture texture = entry.getValue();
            // add() returns false for a texture already in the set, so each texture is filtered
            // once per enable.
            if (texture != null && PROCESSED.add(texture)) {
                applyFilter(texture, 9729); // GL_LINEAR
            }
        }
    }

    /** Sets the texture's min and mag filters to the given GL filter. */
    private static void applyFilter(AbstractTexture texture, int filter) {
        try {
            int id = texture.m_117963_();
            // Ids of 0 or less are skipped, but the texture has already been added to the
            // processed set.
            if (id <= 0) {
                return;
            }
            GlStateManager._bindTexture(id);
            // GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER / GL_TEXTURE_MAG_FILTER
            GlStateManager._texParameter(3553, 10241, filter);
            GlStateManager._texParameter(3553, 10240, filter);
            GlStateManager._bindTexture(0);
        } catch (Throwable t) {
            failed = true;
            LOGGER.error("Failed to smooth font texture; font smoothing disabled", t);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, AbstractTexture> byPath() {
        if (failed) {
            return null;
        }
        try {
            if (byPathField == null) {
                // Looked up once by its declared name and cached; if no field has that name the
                // lookup throws and failed is latched.
                byPathField = TextureManager.class.getDeclaredField("byPath");
                byPathField.setAccessible(true);
            }
            return (Map<ResourceLocation, AbstractTexture>) byPathField.get(Minecraft.m_91087_().m_91097_());
        } catch (Throwable t) {
            failed = true;
            LOGGER.warn("TextureManager.byPath unavailable (mapping changed); font smoothing disabled", t);
            return null;
        }
    }
}
