// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(IEventBus modEventBus) { this.modEventBus = modEventBus; }

    /** get(): the context of the mod being built. */
    public static FMLJavaModLoadingContext get() { return current; }

    /** Host: sets (or clears with null) the context of the mod being built. */
    public static void hostSet(FMLJavaModLoadingContext context) { current = context; }

    /** getModEventBus(). */
    public IEventBus getModEventBus() { return modEventBus; }
}
