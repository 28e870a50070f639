package syvinor.cinematic_subtitles;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syvinor.cinematic_subtitles.event.SubtitleTickHandler;

/**
 * Cinematic Subtitles core API mod.
 *
 * <p>On construction it installs the subtitle tick handler on the Forge event bus.
 */
@Mod(CinematicSubtitles.MODID)
public class CinematicSubtitles {

    public static final String MODID = "cinematic_subtitles";
    public static final Logger LOGGER = LoggerFactory.getLogger("CinematicSubtitles");

    public CinematicSubtitles() {
        // Registered on the Forge game event bus rather than the mod event bus. Forge scans this
        // instance for its annotated listener methods.
        MinecraftForge.EVENT_BUS.register(new SubtitleTickHandler());

        LOGGER.info("Cinematic Subtitles API initialized.");
    }
}
