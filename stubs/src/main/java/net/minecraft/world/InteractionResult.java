// Stand-in for Minecraft's net.minecraft.world.InteractionResult, written from the mod's calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS;

    /** sidedSuccess(isClientSide): SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean isClientSide) { return isClientSide ? SUCCESS : CONSUME; }

    /** Whether the action happened (the host then stops trying further actions). */
    public boolean hostConsumesAction() { return this == SUCCESS || this == CONSUME; }
}
