// Stand-in for Forge 47's FMLEnvironment: only what cinematic_subtitles calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side the game runs as; read reflectively by UnboundScreens. */
    public static volatile Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
