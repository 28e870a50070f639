// Stand-in for Forge 47's RegisterShadersEvent: only what cinematic_subtitles calls.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

/** Shaders are registered with a callback; the stand-in's shaders load at once. */
public class RegisterShadersEvent extends Event {
    private final ResourceManager resources;

    public RegisterShadersEvent(ResourceManager resources) {
        this.resources = resources;
    }

    public ResourceManager getResourceProvider() {
        return resources;
    }

    /** Hands the shader to the callback right away. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        // Calls back at once, while Forge's event stores the pair and runs the callback after the
        // shaders load.
        onLoaded.accept(shader);
    }
}
