// Stand-in for Forge 47's FMLJavaModLoadingContext: only what cinematic_subtitles calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** Holds the mod bus of the one mod. */
public final class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private final IEventBus modEventBus = new IEventBus();

    private FMLJavaModLoadingContext() {
    }

    /**
     * Returns one shared context, where Forge returns that of the mod being loaded.
     */
    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
