// Stand-in for Forge's net.minecraftforge.registries.RegistryObject, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private T value;

    RegistryObject(ResourceLocation name) { this.name = name; }

    void bind(T value) { this.value = value; }

    /** Host: the entry's id. */
    public ResourceLocation hostId() { return name; }

    /** get(): the registered value. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    /** isPresent(). */
    public boolean isPresent() { return value != null; }

    @Override
    public String toString() { return "RegistryObject[" + name + "]"; }
}
