// Stand-in for Forge's net.minecraftforge.common.MinecraftForge, written from the mod's calls.
package net.minecraftforge.common;

import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game event bus. */
    public static final IEventBus EVENT_BUS = new IEventBus() {
        @Override
        public void register(Object target) {}

        @Override
        public <T extends Event> void addListener(Consumer<T> consumer) {}
    };
}
