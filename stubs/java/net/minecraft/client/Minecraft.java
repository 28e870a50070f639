// Stand-in for Minecraft 1.20.1's client: only what cinematic_subtitles calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** The one client: its font, player, options, textures, resources, window and language. */
public class Minecraft {
    private static Minecraft instance;

    /** The game font; its lookup answers every location with the default font set. */
    public final Font f_91062_;
    /** The player; null until the launcher puts one in the world. */
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();

    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Window window = new Window();
    private final RenderTarget mainTarget = new MainTarget(window.getWidth(), window.getHeight());
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final LanguageManager languageManager = new LanguageManager();

    private Minecraft() {
        FontSet defaultFonts = new FontSet(textureManager, new ResourceLocation("minecraft", "default"));
        f_91062_ = new Font(location -> defaultFonts, false);
    }

    /**
     * The client is made lazily on first call and the lookup is synchronized. In the real game,
     * the client's constructor sets the instance and this accessor only returns it.
     */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }
}
