/*
 * Deals a missile's blast damage to living targets around a detonation point, with the distance
 * bands, damage and instant-kill flag taken from the tier's MissileBlastProfile. On a ServerLevel,
 * every player in the level is tested first, then non-player living entities in a square column
 * around the center; only if none of those is hit does a bulk selector command damage mobs
 * instead. Other levels take one UUID-deduplicated pass over players, living entities and
 * multipart parents. Each target's horizontal distance decides between a kill and falloff damage,
 * which is dealt by command and by m_6469_, after which the health-plus-absorption pool is forced
 * down to at most the intended value.
 */
package com.dorrevio.guidedmissiles.entity;

import com.dorrevio.guidedmissiles.MissileBlastProfile;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Applies missile shockwave damage around a detonation point.
 *
 * Damage is dealt through a damage command and {@code hurt(...)}, after which the health pool is
 * clamped so armor cannot soak it. Instant-kill tiers kill targets inside the lethal radius outright.
 */
public final class MissileShockwaveUtil {
    /**
     * Only static methods exist here, so the constructor is private and never called.
     */
    private MissileShockwaveUtil() {
    }

    /**
     * Applies the radial shockwave response around the point the missile detonated at.
     * - instant-kill tiers kill valid living targets inside {@link MissileBlastProfile.Profile#lethalRadius()}
     * - otherwise damage falls off with distance out to {@link MissileBlastProfile.Profile#lightDamageRadius()}
     */
    public static void apply(Level level, Vec3 center, int tier, UUID directTargetId) {
        // A null level or center, or a level whose f_46443_ flag is set, ends the call with no
        // effect.
        if (level == null || level.f_46443_ || center == null) {
            return;
        }

        MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(tier);
        // lightDamageRadius is the outer edge: applyToEntity skips any target horizontally farther
        // away than this.
        double maxRadius = profile.lightDamageRadius();

        if (level instanceof ServerLevel serverLevel) {
            // Players first, then mobs by distance band; the bulk command pass only when the bands reached no mob.
            applyPlayerShockwave(serverLevel, center, profile, maxRadius, directTargetId);
            // The command fallback runs only when the mob pass reports no hit, so the same mobs
            // are not damaged twice by both routes.
            if (!applyMobShockwaveBands(serverLevel, center, profile, directTargetId)) {
                applyMobShockwaveCommandFallback(serverLevel, center, profile);
            }
            return;
        }

        // The box is a square of side 2*maxRadius in X and Z, with its vertical bounds taken from
        // the level, because shockwaveDistanceTo measures only horizontal distance.
        AABB area = new AABB(
                center.f_82479_ - maxRadius,
                level.m_141937_(),
                center.f_82481_ - maxRadius,
                center.f_82479_ + maxRadius,
                level.m_151558_(),
                center.f_82481_ + maxRadius
        );

        DamageSource killSource = level.m_269111_().m_269341_();
        DamageSource damageSource = level.m_269111_().m_269425_();
        // Entities are keyed by UUID across the passes below, so an entity found both directly and
        // through one of its parts is hit once.
        Set<UUID> processedEntities = new HashSet<>();

        if (level instanceof ServerLevel serverPlayerLevel) {
            // Include the server's player list in addition to the area query.
            for (ServerPlayer player : serverPlayerLevel.m_6907_()) {
                if (!processedEntities.add(player.m_20148_())) {
                    continue;
                }

                applyToEntity(player, center, profile, maxRadius, directTargetId, damageSource, killSource);
            }
        }

        for (LivingEntity living : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (!processedEntities.add(living.m_20148_())) {
                continue;
            }

            applyToEntity(living, center, profile, maxRadius, directTargetId, damageSource, killSource);
        }

        // Multipart entities: resolve parts back to their living parent.
        for (Entity entity : level.m_6249_(null, area, Entity::m_6084_)) {
            // Parts map to their living parent; a parent already hit in the previous pass fails
            // the set add and is skipped.
            LivingEntity living = resolveLivingTarget(entity);
            if (living == null || !processedEntities.add(living.m_20148_())) {
                continue;
            }

            applyToEntity(living, center, profile, maxRadius, directTargetId, damageSource, killSource);
        }
    }

    /**
     * No box query here: every player in the level is passed on, and applyToEntity's distance
     * check alone limits the hit to maxRadius.
     */
    private static void applyPlayerShockwave(ServerLevel serverLevel, Vec3 center, MissileBlastProfile.Profile profile, double maxRadius, UUID directTargetId) {
        DamageSource killSource = serverLevel.m_269111_().m_269341_();
        DamageSource damageSource = serverLevel.m_269111_().m_269425_();
        for (ServerPlayer player : serverLevel.m_6907_()) {
            applyToEntity(player, center, profile, maxRadius, directTargetId, damageSource, killSource);
        }
    }

    /**
     * Returns true when applyToEntity hit at least one non-player; it returns false only for
     * ignored or out-of-range targets, so an empty area yields false and triggers the command
     * fallback.
     */
    private static boolean applyMobShockwaveBands(ServerLevel serverLevel, Vec3 center, MissileBlastProfile.Profile profile, UUID directTargetId) {
        double maxRadius = profile.lightDamageRadius();
        AABB area = new AABB(
                center.f_82479_ - maxRadius,
                serverLevel.m_141937_(),
                center.f_82481_ - maxRadius,
                center.f_82479_ + maxRadius,
                serverLevel.m_151558_(),
                center.f_82481_ + maxRadius
        );
        DamageSource killSource = serverLevel.m_269111_().m_269341_();
        DamageSource damageSource = serverLevel.m_269111_().m_269425_();
        Set<UUID> processedEntities = new HashSet<>();
        boolean applied = false;

        for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            // Players are skipped because applyPlayerShockwave has already handled them.
            if (living instanceof Player || !processedEntities.add(living.m_20148_())) {
                continue;
            }

            applied |= applyToEntity(living, center, profile, maxRadius, directTargetId, damageSource, killSource);
        }
        return applied;
    }

    private static void applyMobShockwaveCommandFallback(ServerLevel serverLevel, Vec3 center, MissileBlastProfile.Profile profile) {
        // Radii are floored so the bands never invert: lethal 0 and light 6 become bands ..0.500
        // and 0.500..6.000.
        double lethalRadius = Math.max(0.5D, profile.lethalRadius());
        double lightRadius = Math.max(lethalRadius, profile.lightDamageRadius());
        if (profile.instantKillTier()) {
            // Instant-kill tiers kill mobs inside the lethal radius outright.
            runBulkEntityCommand(serverLevel, center, mobBandSelector(0.0D, lethalRadius), "kill @s");
        } else {
            // Inner-band damage is the falloff value at a quarter of the lethal radius, but at
            // least 8: with lethal 4, shockwaveDamageAt(1.0) returning 5 gives 8. Locale.ROOT
            // keeps the decimal separator a dot for the command parser.
            float innerDamage = Math.max(8.0F, profile.shockwaveDamageAt(Math.max(0.0D, lethalRadius * 0.25D)));
            String amount = String.format(Locale.ROOT, "%.3f", innerDamage);
            runBulkEntityCommand(serverLevel, center, mobBandSelector(0.0D, lethalRadius), "damage @s " + amount + " minecraft:generic");
        }

        // The outer flat damage of 5 runs only when that band is more than 0.25 wide; lethal 3
        // with light 3.2 skips it.
        if (lightRadius > lethalRadius + 0.25D) {
            runBulkEntityCommand(serverLevel, center, mobBandSelector(lethalRadius, lightRadius), "damage @s 5 minecraft:generic");
        }
    }

    /**
     * Returns null for anything that is neither living nor a part with a living parent, which the
     * caller skips.
     */
    private static LivingEntity resolveLivingTarget(Entity entity) {
        if (entity instanceof LivingEntity living) {
            return living;
        }

        if (entity instanceof PartEntity<?> part && part.getParent() instanceof LivingEntity parent) {
            return parent;
        }

        return null;
    }

    private static boolean applyToEntity(
            LivingEntity entity,
            Vec3 center,
            MissileBlastProfile.Profile profile,
            double maxRadius,
            UUID directTargetId,
            DamageSource damageSource,
            DamageSource killSource
    ) {
        if (shouldIgnoreShockwave(entity)) {
            return false;
        }

        double distance = shockwaveDistanceTo(center, entity);
        if (distance > maxRadius) {
            return false;
        }

        // The check is inclusive, so a target exactly at the lethal radius is killed on
        // instant-kill tiers.
        if (distance <= profile.lethalRadius() && profile.instantKillTier()) {
            // Inside the lethal radius of instant-kill tiers the target is killed, by command first.
            killIgnoringArmor(entity, center, profile.lethalRadius(), killSource);
            return true;
        }

        // Elsewhere damage falls off with distance; the direct target takes extra damage.
        float damage = profile.shockwaveDamageAt(distance);
        // The direct-target bonus applies only on non-instant tiers; on an instant-kill tier a
        // direct target outside the lethal radius takes plain falloff damage.
        if (isDirectTarget(entity, directTargetId) && !profile.instantKillTier()) {
            damage += profile.targetDirectDamage();
        }

        applyArmorIgnoringDamage(entity, damage, center, distance, damageSource);
        return true;
    }

    private static boolean isDirectTarget(LivingEntity entity, UUID directTargetId) {
        return directTargetId != null && directTargetId.equals(entity.m_20148_());
    }

    /**
     * Clamps the center into the entity's X and Z box extents and measures to that point, so the
     * distance is 0 when the center lies inside the footprint and height is ignored. Example:
     * center (0,0), box X 3..4, Z -1..1, nearest point (3,0), distance 3.
     */
    private static double shockwaveDistanceTo(Vec3 center, LivingEntity entity) {
        AABB box = entity.m_20191_();
        double nearestX = Mth.m_14008_(center.f_82479_, box.f_82288_, box.f_82291_);
        double nearestZ = Mth.m_14008_(center.f_82481_, box.f_82290_, box.f_82293_);
        double dx = nearestX - center.f_82479_;
        double dz = nearestZ - center.f_82481_;
        return Math.sqrt((dx * dx) + (dz * dz));
    }

    private static void applyArmorIgnoringDamage(LivingEntity entity, float damage, Vec3 center, double distance, DamageSource source) {
        if (damage <= 0.0F || !entity.m_6084_()) {
            return;
        }

        // The pool is m_21223_() plus m_6103_(); desiredRemainingPool is what should be left after
        // this hit, never below 0.
        float effectiveHealth = entity.m_21223_() + entity.m_6103_();
        float desiredRemainingPool = Math.max(0.0F, effectiveHealth - damage);
        // These three fields are zeroed before any damage is dealt; afterwards f_19802_ and
        // f_20919_ are zeroed again and f_20916_ is raised to at least 10.
        entity.f_19802_ = 0;
        entity.f_20916_ = 0;
        entity.f_20919_ = 0;

        // Damage at or above the whole pool goes straight to the kill path, e.g. pool 12 and
        // damage 15.
        if (damage >= effectiveHealth) {
            killIgnoringArmor(entity, center, distance, source);
            return;
        }

        // The command and m_6469_ can both land, since m_6469_ is skipped only when the entity no
        // longer passes m_6084_; the clamp below only ever lowers the pool.
        runDamageCommand(entity, damage, center, distance);
        if (entity.m_6084_()) {
            entity.m_6469_(source, damage);
        }

        entity.f_19802_ = 0;
        if (!entity.m_6084_()) {
            entity.f_19864_ = true;
            syncHealthIfNeeded(entity);
            return;
        }

        float actualRemainingPool = entity.m_21223_() + entity.m_6103_();
        // The 0.01 tolerance absorbs float error. Example: pool 20, damage 6, desired 14; if 17
        // remains after both hits, the pool is set to 14, while a remaining 8 is left as is.
        if (actualRemainingPool > desiredRemainingPool + 0.01F) {
            setEffectiveHealthPool(entity, desiredRemainingPool);
        }

        entity.f_19802_ = 0;
        entity.f_20916_ = Math.max(entity.f_20916_, 10);
        entity.f_20919_ = 0;
        entity.f_19864_ = true;
        syncHealthIfNeeded(entity);

        // A clamp that leaves nothing sends the entity through the kill path so it does not linger
        // at zero.
        if (entity.m_21223_() <= 0.0F || entity.m_21223_() + entity.m_6103_() <= 0.0F) {
            killIgnoringArmor(entity, center, distance, source);
        }
    }

    /**
     * Escalates until the entity no longer passes m_6084_: a kill command, then m_6469_ with
     * Float.MAX_VALUE, then zero via m_21153_ and m_6667_, then m_6074_, and for non-players
     * m_142687_ with KILLED. Each later step runs only while the entity still passes m_6084_.
     */
    private static void killIgnoringArmor(LivingEntity entity, Vec3 center, double distance, DamageSource source) {
        if (!entity.m_6084_()) {
            return;
        }

        entity.f_19802_ = 0;
        entity.m_7911_(0.0F);
        entity.f_20916_ = 0;
        entity.f_20919_ = 0;

        if (runKillCommand(entity, center, distance)) {
            entity.f_19864_ = true;
            syncHealthIfNeeded(entity);
            return;
        }

        entity.m_6469_(source, Float.MAX_VALUE);
        if (!entity.m_6084_()) {
            entity.f_19864_ = true;
            syncHealthIfNeeded(entity);
            return;
        }

        entity.m_21153_(0.0F);
        entity.m_6667_(source);

        if (entity.m_6084_()) {
            entity.m_6074_();
        }

        if (entity.m_6084_() && !(entity instanceof Player)) {
            entity.m_142687_(Entity.RemovalReason.KILLED);
        }

        entity.f_19864_ = true;
        syncHealthIfNeeded(entity);
    }

    /**
     * Splits the pool into health capped at the maximum (at least 1) and the rest as absorption.
     * Example: maximum 20 and pool 25 give 20 and 5; pool 14 gives 14 and 0.
     */
    private static void setEffectiveHealthPool(LivingEntity entity, float remainingPool) {
        if (!entity.m_6084_()) {
            return;
        }

        float clampedPool = Math.max(0.0F, remainingPool);
        float maxHealth = Math.max(1.0F, entity.m_21233_());
        float newHealth = Math.min(maxHealth, clampedPool);
        float newAbsorption = Math.max(0.0F, clampedPool - newHealth);
        entity.f_19802_ = 0;
        entity.f_20916_ = 0;
        entity.f_20919_ = 0;
        entity.m_7911_(newAbsorption);
        entity.m_21153_(newHealth);
        entity.f_19864_ = true;
    }

    private static boolean runDamageCommand(LivingEntity entity, float damage, Vec3 center, double distance) {
        // Returns false without running anything when the entity is not in a ServerLevel, the
        // damage is not positive, or the entity fails m_6084_.
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel) || damage <= 0.0F || !entity.m_6084_()) {
            return false;
        }

        String amount = String.format(Locale.ROOT, "%.3f", damage);
        return runEntityCommand(serverLevel, entity, center, distance, "damage @s " + amount + " minecraft:generic");
    }

    private static boolean runKillCommand(LivingEntity entity, Vec3 center, double distance) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel) || !entity.m_6084_()) {
            return false;
        }

        return runEntityCommand(serverLevel, entity, center, distance, "kill @s");
    }

    private static boolean runEntityCommand(ServerLevel serverLevel, LivingEntity entity, Vec3 center, double distance, String command) {
        // The source is built from the server's m_129893_() source, bound to this level, the
        // entity and its m_20182_() position, with 4 passed to m_81325_. Success means m_230957_
        // returned above zero, so a command that affects nothing counts as a failure.
        CommandSourceStack source = serverLevel.m_7654_().m_129893_()
                .m_81327_(serverLevel)
                .m_81329_(entity)
                .m_81348_(entity.m_20182_())
                .m_81325_(4)
                .m_81324_();
        return serverLevel.m_7654_().m_129892_().m_230957_(source, command) > 0;
    }

    /**
     * Runs one command for every entity matching the selector, positioned at the detonation center.
     */
    private static boolean runBulkEntityCommand(ServerLevel serverLevel, Vec3 center, String selector, String command) {
        CommandSourceStack source = serverLevel.m_7654_().m_129893_()
                .m_81327_(serverLevel)
                .m_81348_(center)
                .m_81325_(4)
                .m_81324_();
        // Wrapping as "execute positioned X Y Z as <selector> run <command>" measures the selector
        // distance from the detonation center and makes @s each matched entity in turn; unlike
        // shockwaveDistanceTo, selector distance is spherical.
        return serverLevel.m_7654_().m_129892_().m_230957_(
                source,
                String.format(Locale.ROOT, "execute positioned %.3f %.3f %.3f as %s run %s",
                        center.f_82479_,
                        center.f_82480_,
                        center.f_82481_,
                        selector,
                        command)
        ) > 0;
    }

    /**
     * Selects mobs within a distance band, excluding players, projectiles and world-utility entities.
     */
    private static String mobBandSelector(double minDistance, double maxDistance) {
        // A positive minimum gives "min..max", with max raised to min; otherwise "..max", with max
        // at least 0.5. Example: (0, 3) gives "..3.000" and (3, 8) gives "3.000..8.000"; both
        // ranges are inclusive, so the shared 3.000 boundary falls in both bands.
        String distanceRange = minDistance > 0.0D
                ? String.format(Locale.ROOT, "%.3f..%.3f", minDistance, Math.max(minDistance, maxDistance))
                : String.format(Locale.ROOT, "..%.3f", Math.max(0.5D, maxDistance));
        // Players are excluded because they are handled by applyPlayerShockwave, and the listed
        // types keep the mod's own missile type and non-mob entities out of the bulk commands.
        return "@e[distance=" + distanceRange
                + ",type=!minecraft:player"
                + ",type=!guidedmissiles:missile"
                + ",type=!minecraft:tnt"
                + ",type=!minecraft:tnt_minecart"
                + ",type=!minecraft:item"
                + ",type=!minecraft:experience_orb"
                + ",type=!minecraft:arrow"
                + ",type=!minecraft:spectral_arrow"
                + ",type=!minecraft:trident"
                + ",type=!minecraft:fireball"
                + ",type=!minecraft:small_fireball"
                + ",type=!minecraft:dragon_fireball"
                + ",type=!minecraft:wither_skull"
                + ",type=!minecraft:area_effect_cloud"
                + ",type=!minecraft:marker"
                + ",type=!minecraft:interaction"
                + ",type=!minecraft:lightning_bolt"
                + ",type=!minecraft:end_crystal"
                + ",type=!minecraft:item_frame"
                + ",type=!minecraft:glow_item_frame"
                + ",type=!minecraft:painting"
                + ",type=!minecraft:armor_stand]";
    }

    private static void syncHealthIfNeeded(LivingEntity entity) {
        // Only ServerPlayer targets get a ClientboundSetHealthPacket, carrying m_21223_() and the
        // two values read from m_36324_(); other entities get nothing here.
        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
                    player.m_21223_(),
                    player.m_36324_().m_38702_(),
                    player.m_36324_().m_38722_()
            ));
        }
    }

    private static boolean shouldIgnoreShockwave(LivingEntity entity) {
        // Null entities, entities whose m_213877_() is true, and players for which m_5833_() or
        // m_7500_() is true are left untouched and never count as hit.
        return entity == null
                || entity.m_213877_()
                || (entity instanceof Player player && (player.m_5833_() || player.m_7500_()));
    }
}
