// The host's vanilla entity types the mod never names (targets, pets, dropped items, primed TNT),
// registered as "minecraft:..." beside ArmorStand and Player so EntityType keys and saved entities resolve.
package standin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class Mobs {
    private Mobs() {}

    /** A hostile target ("minecraft:zombie", an Enemy). */
    public static final EntityType<Zombie> ZOMBIE = EntityType.Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20712_("zombie");
    /** A passive target ("minecraft:pig"). */
    public static final EntityType<Pig> PIG = EntityType.Builder.<Pig>m_20704_(Pig::new, MobCategory.MISC).m_20699_(0.9F, 0.9F).m_20712_("pig");
    /** A tamable pet ("minecraft:wolf"); tame it with hostSetOwner(uuid). */
    public static final EntityType<Wolf> WOLF = EntityType.Builder.<Wolf>m_20704_(Wolf::new, MobCategory.MISC).m_20699_(0.6F, 0.85F).m_20712_("wolf");
    /** A dropped item stack ("minecraft:item"). */
    public static final EntityType<ItemDrop> ITEM = EntityType.Builder.<ItemDrop>m_20704_(ItemDrop::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item");
    /** Primed TNT ("minecraft:tnt"). */
    public static final EntityType<PrimedTnt> TNT = EntityType.Builder.<PrimedTnt>m_20704_(PrimedTnt::new, MobCategory.MISC).m_20699_(0.98F, 0.98F).m_20712_("tnt");

    static {
        register("zombie", ZOMBIE);
        register("pig", PIG);
        register("wolf", WOLF);
        register("item", ITEM);
        register("tnt", TNT);
    }

    private static void register(String name, EntityType<?> type) {
        ForgeRegistries.ENTITY_TYPES.hostRegister(new ResourceLocation("minecraft", name), type);
    }

    /** Makes sure these types (and EntityType's own constants) are registered. */
    public static void hostBootstrap() {
        EntityType.f_20532_.hostWidth();
    }

    /** Spawns a new entity of the type at the position in the level (addFreshEntity); null if the level refused it. */
    public static <T extends net.minecraft.world.entity.Entity> T hostSpawn(EntityType<T> type, Level level, double x, double y, double z) {
        T entity = type.m_20615_(level);
        entity.m_6034_(x, y, z);
        entity.f_19854_ = x;
        entity.f_19855_ = y;
        entity.f_19856_ = z;
        return level.m_7967_(entity) ? entity : null;
    }

    public static class Zombie extends Mob implements Enemy {
        public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
    }

    public static class Pig extends Mob {
        public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }
    }

    public static class Wolf extends TamableAnimal {
        public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }
    }
}
