// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry, written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    /** getKey(value): its id, or null when not registered. */
    ResourceLocation getKey(V value);

    /** getValue(id): the value, or null. */
    V getValue(ResourceLocation id);

    /** containsKey(id). */
    boolean containsKey(ResourceLocation id);

    /** Host: adds a value under its id (vanilla objects "minecraft:...", and the mods' entries at registration). */
    void hostRegister(ResourceLocation id, V value);
}
