// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Ids handed out per entity class; a subclass continues after its superclasses' ids. */
    private static final Map<Class<?>, Integer> ID_COUNT = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new LinkedHashMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId(entityClass, serializer): the next free id for that class. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> entityClass, EntityDataSerializer<T> serializer) {
        int next = 0;
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            Integer used = ID_COUNT.get(c);
            if (used != null) {
                next = used;
                break;
            }
        }
        ID_COUNT.put(entityClass, next + 1);
        return new EntityDataAccessor<>(next, serializer);
    }

    /** get(accessor). */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity);
        return (T) values.get(accessor.id());
    }

    /** define(accessor, defaultValue). */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate data id " + accessor.id() + " for " + entity);
        values.put(accessor.id(), value);
    }

    /** set(accessor, value): marks the data dirty when the value changes. */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity);
        Object old = values.put(accessor.id(), value);
        if (old == null ? value != null : !old.equals(value)) dirty = true;
    }

    /** Copies every value into another entity's data (the client keeps its copies in step this way). */
    public void hostCopyTo(SynchedEntityData other) {
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            Object old = other.values.put(e.getKey(), e.getValue());
            if (old == null ? e.getValue() != null : !old.equals(e.getValue())) other.dirty = true;
        }
    }

    /** Whether a value changed since the last hostClearDirty(). */
    public boolean hostIsDirty() { return dirty; }

    public void hostClearDirty() { dirty = false; }

    /** The values by id, read-only. */
    public Map<Integer, Object> hostValues() { return java.util.Collections.unmodifiableMap(values); }
}
