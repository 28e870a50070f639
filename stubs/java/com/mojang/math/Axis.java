// Stand-in for Mojang's math Axis (Minecraft 1.20.1): only what cinematic_subtitles calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis. */
@FunctionalInterface
public interface Axis {
    /** The screen-normal axis: rotates in the GUI's x-y plane. */
    Axis f_252403_ = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));

    /** Rotation by degrees about this axis. */
    Quaternionf m_252977_(float degrees);
}
