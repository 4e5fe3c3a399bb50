// Stand-in for Forge's net.minecraftforge.client.event.InputEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta) { this.scrollDelta = scrollDelta; }

        /** getScrollDelta(): + is up. */
        public double getScrollDelta() { return scrollDelta; }
    }

    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private boolean swingHand = true;

        /** setSwingHand(swing). */
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }
}
