// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every entry here is a plain Block, and oak leaves get their tag through properties. Minecraft
 * instead uses subclasses such as LiquidBlock, FireBlock, TntBlock and LeavesBlock, and takes
 * block tags from data packs.
 */
public class Blocks {
    /** AIR. */
    public static final Block f_50016_ = register("air", Properties.m_284310_().hostAir());
    /** WATER. */
    public static final Block f_49990_ = register("water", Properties.m_284310_().m_284180_(MapColor.hostWater).m_60978_(100.0F).hostFluid());
    /** LAVA. */
    public static final Block f_49991_ = register("lava", Properties.m_284310_().m_284180_(MapColor.hostFire).m_60978_(100.0F).hostFluid());
    /** FIRE. */
    public static final Block f_50083_ = register("fire", Properties.m_284310_().m_284180_(MapColor.hostFire).hostReplaceable().hostNoCollision());
    /** DIRT. */
    public static final Block f_50493_ = register("dirt", Properties.m_284310_().m_284180_(MapColor.hostDirt).m_60978_(0.5F));

    /**
     * Minecraft also sets requiresCorrectToolForDrops on stone, cobblestone and obsidian, but
     * these entries leave it off.
     */
    public static final Block hostStone = register("stone", Properties.m_284310_().m_284180_(MapColor.hostStone).hostStrength(1.5F, 6.0F));
    public static final Block hostBedrock = register("bedrock", Properties.m_284310_().m_284180_(MapColor.hostDeepslate).hostStrength(-1.0F, 3600000.0F));
    public static final Block hostGrassBlock = register("grass_block", Properties.m_284310_().m_284180_(MapColor.hostGrass).m_60978_(0.6F));
    public static final Block hostCobblestone = register("cobblestone", Properties.m_284310_().m_284180_(MapColor.hostStone).hostStrength(2.0F, 6.0F));
    public static final Block hostSand = register("sand", Properties.m_284310_().m_284180_(MapColor.hostSand).m_60978_(0.5F));
    public static final Block hostOakPlanks = register("oak_planks", Properties.m_284310_().m_284180_(MapColor.hostWood).hostStrength(2.0F, 3.0F));
    public static final Block hostOakLeaves = register("oak_leaves", Properties.m_284310_().m_284180_(MapColor.hostPlant).m_60978_(0.2F).hostTag(BlockTags.f_13035_));
    public static final Block hostGlass = register("glass", Properties.m_284310_().m_284180_(MapColor.hostNone).m_60978_(0.3F));
    public static final Block hostObsidian = register("obsidian", Properties.m_284310_().m_284180_(MapColor.hostBlack).hostStrength(50.0F, 1200.0F));
    public static final Block hostTnt = register("tnt", Properties.m_284310_().m_284180_(MapColor.hostFire));

    private static Block register(String name, Properties properties) {
        Block block = new Block(properties);
        ForgeRegistries.BLOCKS.hostRegister(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
