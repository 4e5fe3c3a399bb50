// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateHolder, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Each setValue builds a new state, and states compare by owner and values. In Minecraft, setValue
 * returns a shared prebuilt state and states compare by identity.
 */
public abstract class StateHolder<O, S> {
    final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.values = values;
        this.factory = factory;
    }

    /** setValue(property, value): the state with that property changed. */
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        // Any value is stored here, while Minecraft throws for a value the property does not
        // allow.
        changed.put(property, value);
        return factory.apply(owner, changed);
    }

    /** Host: the property values of this state. */
    public Map<Property<?>, Comparable<?>> hostValues() { return java.util.Collections.unmodifiableMap(values); }

    /** hasProperty(property). */
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    /** getValue(property). */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        @SuppressWarnings("unchecked")
        T value = (T) values.get(property);
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateHolder<?, ?> s && s.owner == owner && s.values.equals(values);
    }

    @Override
    public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }

    @Override
    public String toString() { return owner + "" + values; }
}
