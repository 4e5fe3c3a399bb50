// Stand-in for Forge's net.minecraftforge.client.event.RenderHandEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Before a hand is drawn in first person; cancelling hides it. */
@Cancelable
public class RenderHandEvent extends Event {
    private final InteractionHand hand;

    public RenderHandEvent(InteractionHand hand) { this.hand = hand; }

    public InteractionHand hostHand() { return hand; }
}
