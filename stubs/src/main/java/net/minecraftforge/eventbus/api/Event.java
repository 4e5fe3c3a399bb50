// Stand-in for Forge's net.minecraftforge.eventbus.api.Event, written from the mod's calls.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {}

    /** isCanceled(). */
    public boolean isCanceled() { return canceled; }

    /** setCanceled(cancel): only for @Cancelable events. */
    public void setCanceled(boolean cancel) {
        boolean cancelable = false;
        for (Class<?> c = getClass(); c != null && !cancelable; c = c.getSuperclass()) cancelable = c.isAnnotationPresent(Cancelable.class);
        if (!cancelable) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getCanonicalName());
        }
        this.canceled = cancel;
    }
}
