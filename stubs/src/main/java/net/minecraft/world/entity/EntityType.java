// Stand-in for Minecraft's net.minecraft.world.entity.EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Declares only the armor stand and player constants, unlike Minecraft's EntityType, which holds
 * one for every vanilla entity.
 */
public class EntityType<T extends Entity> {
    /** ARMOR_STAND. */
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20712_("armor_stand");
    /** PLAYER: players are made by the host (ServerPlayer) or the client, never by the type. */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("player");

    static {
        ForgeRegistries.ENTITY_TYPES.hostRegister(new ResourceLocation("minecraft", "armor_stand"), f_20529_);
        ForgeRegistries.ENTITY_TYPES.hostRegister(new ResourceLocation("minecraft", "player"), f_20532_);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String name;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** getKey(type): the registry id. */
    public static ResourceLocation m_20613_(EntityType<?> type) { return ForgeRegistries.ENTITY_TYPES.getKey(type); }

    /** create(level): a new entity of this type, or null. */
    public T m_20615_(Level level) { return factory.create(this, level); }

    public float hostWidth() { return width; }

    public float hostHeight() { return height; }

    public MobCategory hostCategory() { return category; }

    /** The name shown for entities of this type: "zombie" -> "Zombie", "armor_stand" -> "Armor Stand". */
    public String hostDisplayName() {
        ResourceLocation key = m_20613_(this);
        String path = key != null ? key.m_135815_() : name;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Rebuilds a saved entity (Entity.hostSave) in the level: the type's factory, then its saved state; null if unknown. */
    public static Entity hostLoad(CompoundTag tag, Level level) {
        standin.Mobs.hostBootstrap();
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        entity.hostLoad(tag);
        return entity;
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return "EntityType[" + (key != null ? key : name) + "]";
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /**
     * Tracking range and update interval are accepted but ignored here, unlike Minecraft's
     * builder, which stores them on the built type.
     */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(factory, category). */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized(width, height). */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange(chunks). */
        public Builder<T> m_20702_(int range) { return this; }

        /** updateInterval(ticks). */
        public Builder<T> m_20717_(int interval) { return this; }

        /** build(id). */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, width, height, id); }
    }
}
