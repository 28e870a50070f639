// Stand-in for Blaze3D's PoseStack (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms; the top one applies. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    /** Push a copy of the top. */
    public void m_85836_() {
        stack.push(new Pose(new Matrix4f(stack.peek().matrix)));
    }

    /** Pop the top. */
    public void m_85849_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("PoseStack popped more than pushed");
        }
        stack.pop();
    }

    public void m_252880_(float x, float y, float z) {
        stack.peek().matrix.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        stack.peek().matrix.scale(x, y, z);
    }

    public void m_252781_(Quaternionf rotation) {
        stack.peek().matrix.rotate(rotation);
    }

    /** Resets the top to identity. */
    public void m_166856_() {
        stack.peek().matrix.identity();
    }

    /** The top. */
    public Pose m_85850_() {
        return stack.peek();
    }

    /** One transform. */
    public static final class Pose {
        /**
         * Only the position matrix; Blaze3D's Pose also keeps a normal matrix that its rotate and
         * scale update.
         */
        private final Matrix4f matrix;

        Pose(Matrix4f matrix) {
            this.matrix = matrix;
        }

        public Matrix4f m_252922_() {
            return matrix;
        }
    }
}
