/*
 * Declares the mod's items as deferred entries on the shared ITEMS register: fourteen missile
 * items with default properties, item forms of the radar and launcher blocks, and the radar
 * tablet. Each field initializer runs when the class is first loaded, and entries are queued in
 * declaration order. The suppliers only build the items later, when the item register fires. So
 * this class has to be loaded before that register is attached to the event bus.
 */
package com.dorrevio.guidedmissiles.registry;

import com.dorrevio.guidedmissiles.item.RadarTabletItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    /**
     * Every missile is a plain Item with no behaviour of its own, and the given name becomes the
     * registry path under the register's namespace. Renaming one therefore changes the item's id.
     */
    private static RegistryObject<Item> registerMissile(String name) {
        return ModRegistries.ITEMS.register(
                name,
                () -> new Item(new Item.Properties())
        );
    }

    // Missiles
    public static final RegistryObject<Item> MISSILE_TIER_1 = registerMissile("missile_tier_1");
    public static final RegistryObject<Item> MISSILE_TIER_2 = registerMissile("missile_tier_2");
    public static final RegistryObject<Item> MISSILE_TIER_3 = registerMissile("missile_tier_3");
    public static final RegistryObject<Item> MISSILE_TIER_4 = registerMissile("missile_tier_4");
    public static final RegistryObject<Item> MISSILE_TIER_5 = registerMissile("missile_tier_5");
    public static final RegistryObject<Item> MISSILE_TIER_6 = registerMissile("missile_tier_6");
    public static final RegistryObject<Item> MISSILE_TIER_7 = registerMissile("missile_tier_7");
    public static final RegistryObject<Item> MISSILE_TIER_8 = registerMissile("missile_tier_8");
    public static final RegistryObject<Item> MISSILE_TIER_9 = registerMissile("missile_tier_9");
    public static final RegistryObject<Item> MISSILE_HELLFIRE = registerMissile("missile_hellfire");
    public static final RegistryObject<Item> MISSILE_BUNKER_BUSTER = registerMissile("missile_bunker_buster");
    public static final RegistryObject<Item> MISSILE_CLUSTER = registerMissile("missile_cluster");
    public static final RegistryObject<Item> MISSILE_INCENDIARY = registerMissile("missile_incendiary");
    public static final RegistryObject<Item> MISSILE_CHEMICAL_SMOKE = registerMissile("missile_chemical_smoke");

    // Block items
    public static final RegistryObject<Item> RADAR_BLOCK_ITEM =
            ModRegistries.ITEMS.register(
                    "radar",
                    () -> new BlockItem(
                            ModBlocks.RADAR_BLOCK.get(),
                            new Item.Properties()
                    )
            );

    /**
     * The launcher item follows the same deferred pattern and the same block-before-item ordering
     * as the radar item above.
     */
    public static final RegistryObject<Item> LAUNCHER_BLOCK_ITEM =
            ModRegistries.ITEMS.register(
                    "launcher",
                    () -> new BlockItem(
                            ModBlocks.LAUNCHER_BLOCK.get(),
                            new Item.Properties()
                    )
            );

    // Radar tablet
    public static final RegistryObject<Item> RADAR_TABLET =
            ModRegistries.ITEMS.register(
                    "radar_tablet",
                    () -> new RadarTabletItem(
                            new Item.Properties().m_41487_(1)
                    )
            );
}
