// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId(entityClass, serializer): a new accessor id (unique across all classes here). */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> entityClass, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /** get(accessor). */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) { return (T) values.get(accessor.id()); }

    /** define(accessor, defaultValue). */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) { values.put(accessor.id(), value); }

    /** set(accessor, value). */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) { values.put(accessor.id(), value); }
}
