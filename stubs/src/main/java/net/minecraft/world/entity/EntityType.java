// Stand-in for Minecraft's net.minecraft.world.entity.EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** ARMOR_STAND. */
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20712_("armor_stand");
    /** PLAYER. */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20712_("player");

    private final EntityFactory<T> factory;
    private final MobCategory category;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    /** getKey(type): the registry id. */
    public static ResourceLocation m_20613_(EntityType<?> type) { return null; }

    /** create(level): a new entity of this type, or null. */
    public T m_20615_(Level level) { return factory.create(this, level); }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(factory, category). */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized(width, height). */
        public Builder<T> m_20699_(float width, float height) { return this; }

        /** clientTrackingRange(chunks). */
        public Builder<T> m_20702_(int range) { return this; }

        /** updateInterval(ticks). */
        public Builder<T> m_20717_(int interval) { return this; }

        /** build(id). */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category); }
    }
}
