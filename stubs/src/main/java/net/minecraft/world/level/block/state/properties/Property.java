// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** Host: the values this property can take; the first one is the default. */
    public abstract List<T> hostValues();

    /** Host: the name a value is saved under. */
    public String hostName(T value) { return value.toString().toLowerCase(Locale.ROOT); }

    /** Host: the value saved under a name, or null. */
    public T hostParse(String saved) {
        for (T value : hostValues()) {
            if (hostName(value).equals(saved)) return value;
        }
        return null;
    }

    @Override
    public String toString() { return name; }
}
