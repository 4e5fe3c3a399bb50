// Stand-in for Forge's net.minecraftforge.client.event.InputEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        /**
         * Forge's event also gives mouse position and button states.
         */
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta) { this.scrollDelta = scrollDelta; }

        /** getScrollDelta(): + is up. */
        public double getScrollDelta() { return scrollDelta; }
    }

    /** Attack, use or pick-block fired in the world; cancelling skips the action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button) { this.button = button; }

        /** Host: 0 attack, 1 use, 2 pick block. */
        public int hostButton() { return button; }

        /** setSwingHand(swing). */
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }

        public boolean hostShouldSwingHand() { return swingHand; }
    }
}
