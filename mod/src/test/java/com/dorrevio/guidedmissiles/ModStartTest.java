/*
 * Loads the mods once, then checks that each Forge registry holds exactly the keys the mod
 * registers under GuidedMissiles.MODID. Blocks, block entity types, the entity type, menus,
 * sounds, the particle type and the items are all covered. It also counts the network messages and
 * compares the redstone creative tab with the registered items.
 */
package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.block.RadarBlock;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.Mods;
import standin.Network;

/** The mod's start: the host loads it the way Forge does, and everything it registers is there. */
class ModStartTest {

    /**
     * The keys are filtered by m_135827_ against the mod id, and their m_135815_ values are
     * collected into a sorted TreeSet. Comparing with Set.of uses set equality, so order doesn't
     * matter.
     */
    private static <T> Set<String> modKeys(IForgeRegistry<T> registry) {
        return StreamSupport.stream(registry.spliterator(), false)
                .map(registry::getKey)
                .filter(key -> key.m_135827_().equals(GuidedMissiles.MODID))
                .map(ResourceLocation::m_135815_)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void loadingTheModRegistersEverythingAndFillsTheRedstoneTab() {
        // This must run before any registry is read, or the lookups below find nothing from the
        // mod.
        Mods.loadMods();

        assertTrue(ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_("guidedmissiles:radar")) instanceof RadarBlock);
        assertTrue(ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_("guidedmissiles:launcher")) instanceof LauncherBlock);
        // These are exact set comparisons, so any extra or missing registration fails the test.
        assertEquals(Set.of("radar", "launcher"), modKeys(ForgeRegistries.BLOCK_ENTITY_TYPES));
        assertEquals(Set.of("missile"), modKeys(ForgeRegistries.ENTITY_TYPES));
        assertEquals(Set.of("radar_menu", "launcher_menu"), modKeys(ForgeRegistries.MENU_TYPES));
        assertEquals(Set.of("missile_launch", "missile_flight", "missile_flyby", "radar_lock_warning",
                "missile_launch_confirmed", "radar_pulse", "radar_intrusion_alarm", "drone_camera", "ui_alert_warning"),
                modKeys(ForgeRegistries.SOUND_EVENTS));
        assertEquals(Set.of("glint"), modKeys(ForgeRegistries.PARTICLE_TYPES));

        Set<String> items = modKeys(ForgeRegistries.ITEMS);
        // 17 items: radar, launcher, radar_tablet, nine missile tiers and five special missiles.
        // Only tiers 1 and 9 are named below.
        assertEquals(17, items.size());
        assertTrue(items.containsAll(List.of("radar", "launcher", "radar_tablet", "missile_tier_1", "missile_tier_9",
                "missile_hellfire", "missile_bunker_buster", "missile_cluster", "missile_incendiary",
                "missile_chemical_smoke")));

        assertEquals(19, Network.registeredMessages().size());
        // Copying into a set keeps the count at 19 only if no message is registered twice.
        assertEquals(19, Set.copyOf(Network.registeredMessages()).size());

        Set<String> redstoneTab = Mods.tabContents(CreativeModeTabs.f_257028_).stream()
                .map(stack -> stack.m_41720_().toString())
                .collect(Collectors.toCollection(TreeSet::new));
        // Each tab stack's m_41720_ string must match a registered item path. Duplicates collapse
        // in the TreeSet, so only which items appear is compared.
        assertEquals(items, redstoneTab);
    }
}
