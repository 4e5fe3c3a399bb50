// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry, written from the mod's calls.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> extends Iterable<V> {
}
