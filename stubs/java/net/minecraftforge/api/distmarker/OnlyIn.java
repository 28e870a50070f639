// Stand-in for Forge 47's OnlyIn: only what cinematic_subtitles calls.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code that exists on one side only; nothing reads it here. */
@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
