// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder, written from the mod's calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** sidedSuccess(object, isClientSide). */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean isClientSide) {
        return new InteractionResultHolder<>(InteractionResult.m_19078_(isClientSide), object);
    }

    /** The holder an item's default use answers: nothing happened. */
    public static <T> InteractionResultHolder<T> hostPass(T object) { return new InteractionResultHolder<>(InteractionResult.PASS, object); }

    public InteractionResult hostResult() { return result; }

    public T hostObject() { return object; }
}
