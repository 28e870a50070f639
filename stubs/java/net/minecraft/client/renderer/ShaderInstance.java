// Stand-in for Minecraft 1.20.1's ShaderInstance: only what cinematic_subtitles calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A shader program: compiles nothing; its uniforms take values and do nothing. */
public class ShaderInstance {
    private final ResourceLocation name;

    public ShaderInstance(ResourceManager resources, ResourceLocation name, VertexFormat format) {
        this.name = name;
    }

    /** The uniform of that name. */
    public Uniform m_173356_(String uniform) {
        // Any name gives a fresh uniform here. The real lookup gives null for a name the shader
        // lacks.
        return new Uniform();
    }

    @Override
    public String toString() {
        return "ShaderInstance " + name;
    }
}
