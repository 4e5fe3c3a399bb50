// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries, written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import standin.HostRegistry;

/**
 * Only the registries the mod uses exist here; Forge's class holds many more.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new HostRegistry<>("sound_event");
    public static final IForgeRegistry<Block> BLOCKS = new HostRegistry<>("block");
    public static final IForgeRegistry<Item> ITEMS = new HostRegistry<>("item");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new HostRegistry<>("particle_type");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new HostRegistry<>("menu");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new HostRegistry<>("block_entity_type");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new HostRegistry<>("entity_type");
}
