// Stand-in for Forge's net.minecraftforge.common.MinecraftForge, written from the mod's calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game event bus. */
    public static final IEventBus EVENT_BUS = new standin.EventBus("forge");
}
