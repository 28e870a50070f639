// Stand-in for Blaze3D's RenderSystem (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** Render state: blending, shaders and textures do nothing; the matrices are kept. */
public final class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.f_276633_;

    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int unit, int texture) {
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static VertexSorting getVertexSorting() {
        return sorting;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection = matrix;
        sorting = vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW;
    }

    /**
     * Does nothing here; Blaze3D copies the stack's top into the model-view matrix that shaders
     * read.
     */
    public static void applyModelViewMatrix() {
    }
}
