/*
 * Hooks the subtitle client into Forge's mod event bus. On client setup it registers the subtitle
 * renderer on the game event bus, links font smoothing to its bridge, and queues config,
 * translator and subtitle-library loading. It also registers the font-effect shader and adds a
 * reload listener that empties the subtitle font cache.
 */
package syvinor.cinematic_subtitles.client;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import syvinor.cinematic_subtitles.config.StyleConfigLoader;
import syvinor.cinematic_subtitles.render.ClientText;
import syvinor.cinematic_subtitles.render.FontFxShaderPass;
import syvinor.cinematic_subtitles.render.FontSmoothing;
import syvinor.cinematic_subtitles.render.FontSmoothingBridge;
import syvinor.cinematic_subtitles.render.SubtitleFonts;
import syvinor.cinematic_subtitles.render.SubtitleRenderer;
import syvinor.cinematic_subtitles.text.LangTagExpander;

@Mod.EventBusSubscriber(modid = "cinematic_subtitles",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public class ClientSetup
{
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event)
    {
        MinecraftForge.EVENT_BUS.register(new SubtitleRenderer());

        // Hands over FontSmoothing's getter and setter as method references rather than a current
        // value.
        FontSmoothingBridge.install(FontSmoothing::enabled, FontSmoothing::setEnabled);

        // enqueueWork defers these steps to the main thread after the parallel setup phase, and
        // they run in the order written.
        event.enqueueWork(() -> {
            StyleConfigLoader.bootstrap();
            StyleConfigLoader.reload();
            // The default translator is set before the subtitle library reloads.
            LangTagExpander.setDefaultTranslator(ClientText::translate);
            SubtitleLibraryLoader.reload();
        });
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event)
    {
        // Shader registration is left to the pass itself.
        FontFxShaderPass.registerShader(event);
    }

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event)
    {
        // Cached subtitle fonts are dropped whenever resources reload
        event.registerReloadListener(new ResourceManagerReloadListener()
        {
            @Override
            public void onResourceManagerReload(ResourceManager resourceManager)
            {
                // The next request builds fonts from the reloaded resources.
                SubtitleFonts.clear();
            }
        });
    }
}
