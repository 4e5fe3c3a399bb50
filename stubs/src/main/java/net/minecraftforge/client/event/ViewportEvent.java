// Stand-in for Forge's net.minecraftforge.client.event.ViewportEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    public static class ComputeFov extends ViewportEvent {
        private double fov;

        public ComputeFov(double fov) { this.fov = fov; }

        /** getFOV(). */
        public double getFOV() { return fov; }

        /** setFOV(fov). */
        public void setFOV(double fov) { this.fov = fov; }
    }
}
