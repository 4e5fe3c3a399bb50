/*
 * Exercises the radar and launcher blocks through the simulated client and server. Each test
 * places blocks, opens their screens, fills text boxes and clicks labelled buttons. It then checks
 * the block entities, the RadarSavedData and LauncherSavedData records, the text the screen drew
 * and the action bar. The helpers reduce each step to a labelled click or a clear-and-type and
 * read state back, so every test compares what a screen set with what the world and the saved
 * records hold. Tests also pin down fallbacks and clamps for bad input, the owner-only whitelist,
 * the tablet's binding to a radar and what survives game.restart.
 */
package com.dorrevio.guidedmissiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.client.gui.LauncherScreen;
import com.dorrevio.guidedmissiles.client.gui.RadarScreen;
import com.dorrevio.guidedmissiles.client.gui.RadarTabletScreen;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.SetRadarAccessListPacket;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.junit.jupiter.api.Test;

import standin.ItemDrop;

/** Radar and launcher terminals, radar access, the radar tablet and persistence, played through the host. */
class RadarLauncherTerminalsTest extends GameSession {
    /**
     * The GLFW key code for Escape, which closes the open screen.
     */
    private static final int ESCAPE = 256;


    private void rightClick(BlockPos pos) {
        // The UP face is clicked, and two ticks follow so that any screen the click opens is
        // showing before the caller looks at it.
        game.useOn(game.player(), pos, Direction.UP);
        game.tick(2);
    }

    /** Clicks the box with that label, clears it (select all, backspace) and types text into it. */
    private void fill(String label, String text) {
        assertTrue(game.client().hostClickWidget(label), label);
        // Key 65 with modifier 2 and key 259 are the GLFW codes for those two presses. Clearing
        // first makes the typed text replace a default value instead of joining it.
        game.client().hostKey(65, 2);
        game.client().hostKey(259);
        game.client().hostType(text);
    }

    private void click(String label) {
        // The label doubles as the assert message, so a failing run names the widget it could not
        // find; two ticks then let the click take effect.
        assertTrue(game.client().hostClickWidget(label), label);
        game.tick(2);
    }

    /** Opens the empty launcher's screen with an empty hand and fills its four boxes, then presses "Save". */
    private void configureLauncher(BlockPos pos, String network, String battery, String name, String delay) {
        // With an item in hand the click would try to insert it. The launcher must also be empty,
        // or an empty-hand click takes its stack instead of opening the screen.
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        rightClick(pos);
        assertInstanceOf(LauncherScreen.class, game.client().f_91080_);
        fill("Network ID", network);
        fill("Battery ID", battery);
        fill("Nome", name);
        fill("Delay da bateria", delay);
        click("Save");
    }

    private void insert(BlockPos launcher, String itemId, int count) {
        game.give(game.player(), itemId, count);
        // Uses the launcher with the given item in hand: a missile goes into its stack, while a
        // stick is refused and stays in hand.
        game.useOn(game.player(), launcher, Direction.UP);
    }

    private RadarBlockEntity radar(BlockPos pos) {
        // Casts whatever block entity is at pos, so a different kind of block entity there throws
        // ClassCastException.
        return (RadarBlockEntity) game.level().m_7702_(pos);
    }

    private LauncherBlockEntity launcher(BlockPos pos) {
        return (LauncherBlockEntity) game.level().m_7702_(pos);
    }

    private RadarSavedData.RadarRecord radarRecord(BlockPos pos) {
        // Looks the radar up in the level's RadarSavedData; tests expect null once the block has
        // been broken.
        return RadarSavedData.get(game.level()).getRadar(game.level(), pos);
    }

    private LauncherSavedData.LauncherRecord launcherRecord(BlockPos pos) {
        return LauncherSavedData.get(game.level()).getLauncher(game.level(), pos);
    }

    private ItemStack stored(BlockPos pos) {
        List<ItemStack> stack = new ArrayList<>();
        // The handler is read inside the capability callback, and the list carries slot 0 out of
        // the lambda. If the capability is absent the list stays empty and get(0) throws.
        launcher(pos).getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> stack.add(handler.getStackInSlot(0)));
        return stack.get(0);
    }

    private List<String> drawn() {
        return game.client().hostDrawnText();
    }

    @Test
    void placingRadarMakesThePlacerItsOwnerAndBreakingItDropsItsRecord() {
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        game.tick(20);

        // Dev, the placing player, becomes the owner, and the saved record starts on network "1".
        assertTrue(radar(pos).isTerminalOwner(game.player()));
        assertEquals("Dev", radar(pos).getTerminalOwnerName());
        assertEquals("1", radarRecord(pos).networkId());

        game.breakBlock(game.player(), pos);
        game.tick(20);
        // Breaking the radar removes its saved record.
        assertNull(radarRecord(pos));
    }

    @Test
    void radarScreenSavesItsSettingsAndReceivesTheLaunchersOfItsNetwork() {
        // The launcher at x 5 stays on the default network, so only the alpha launcher at x 3
        // should be listed by the radar.
        placeOnGround("guidedmissiles:launcher", 5, 3);
        BlockPos launcher = placeOnGround("guidedmissiles:launcher", 3, 3);
        configureLauncher(launcher, "alpha", "3", "Norte", "");
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        rightClick(pos);

        fill("Network", "alpha");
        // Range 50 and cover 99 are out of bounds; the asserts below expect them clamped to 100
        // and 64.
        fill("Range", "50");
        fill("Underground cover", "99");
        click("Salvar");
        // After BLOCO the radar is damage-only, and the screen then draws DANO.
        click("BLOCO");

        RadarBlockEntity radar = radar(pos);
        assertEquals(List.of("alpha", 100, 64, true), List.of(radar.getNetworkId(), radar.getScanRadius(),
                radar.getUndergroundCoverThreshold(), radar.isDamageOnlyWarhead()));
        // The saved record's snapshot tag holds the same clamped values under these keys.
        CompoundTag snapshot = radarRecord(pos).snapshotTag();
        assertEquals("alpha", radarRecord(pos).networkId());
        assertEquals(List.of(100, 64, true), List.of(snapshot.m_128451_("ScanRadius"),
                snapshot.m_128451_("UndergroundCoverThreshold"), snapshot.m_128471_("DamageOnlyWarhead")));
        // Battery 3, named Norte, is drawn with one linked launcher; the unconfigured one at x 5
        // is left out.
        assertTrue(drawn().containsAll(List.of("DANO", "#3", "Norte", "battery #3 / 1 linked")), drawn().toString());
    }

    // Rules of the radar's settings: the other ends of the clamps, a blank network and a scan that is not a number.
    @Test
    void radarSettingsAreClampedAndBlankOrBadValuesFallBack() {
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        rightClick(pos);
        // A blank network falls back to "1", range 20000 is cut to 10000 and cover -5 rises to 0.
        fill("Network", "  ");
        fill("Range", "20000");
        fill("Underground cover", "-5");
        click("Salvar");
        assertEquals(List.of("1", 10000, 0), List.of(radar(pos).getNetworkId(), radar(pos).getScanRadius(),
                radar(pos).getUndergroundCoverThreshold()));

        // A range that is not a number keeps the last saved 10000, which the screen shows as
        // 10000m.
        fill("Range", "far");
        click("Salvar");
        assertEquals(10000, radar(pos).getScanRadius());
        assertTrue(drawn().contains("10000m"), drawn().toString());
    }

    @Test
    void launcherFacesTheClickedFaceTakesMissilesBackAndDropsThemWhenBroken() {
        BlockPos stone = placeOnGround("minecraft:stone", 3, 3);
        game.give(game.player(), "guidedmissiles:launcher", 1);
        // The launcher is placed against the stone's NORTH face, so it lands at z 2 and faces
        // north.
        game.place(game.player(), stone, Direction.NORTH);
        BlockPos pos = new BlockPos(3, 64, 2);
        assertEquals(Direction.NORTH, game.level().m_8055_(pos).m_61143_(LauncherBlock.FACING));

        // A stick is refused: it stays in hand and no screen opens.
        insert(pos, "minecraft:stick", 1);
        game.tick(2);
        assertEquals("1 stick", game.player().m_21205_().toString());
        assertNull(game.client().f_91080_);

        // All four hellfire missiles are taken, and the record caches tier 2, count 4, the
        // hellfire warhead and the facing.
        insert(pos, "guidedmissiles:missile_hellfire", 4);
        assertTrue(game.player().m_21205_().m_41619_());
        LauncherSavedData.LauncherRecord record = launcherRecord(pos);
        assertEquals(List.of(2, 4, "hellfire", Direction.NORTH), List.of(record.cachedTier(), record.cachedMissileCount(),
                record.cachedWarheadType(), record.facing()));

        // The empty-hand click gives back all four missiles, and the cached count drops to 0.
        game.useOn(game.player(), pos, Direction.UP);
        assertEquals("4 missile_hellfire", game.player().m_21205_().toString());
        assertEquals(0, launcherRecord(pos).cachedMissileCount());

        // The missiles are put back in before breaking, so the break drops them as one item entity
        // holding 4.
        game.useOn(game.player(), pos, Direction.UP);
        game.breakBlock(game.player(), pos);
        assertNull(launcherRecord(pos));
        List<String> drops = new ArrayList<>();
        for (var entity : game.level().hostEntities()) {
            if (entity instanceof ItemDrop drop) drops.add(drop.stack().toString());
        }
        assertEquals(List.of("4 missile_hellfire"), drops);
    }

    // Rules of the launcher's stack: the launcher takes the 14 missile items, each cached with its tier and warhead.
    @Test
    void launcherAcceptsEveryMissileAndCachesItsTierAndWarhead() {
        BlockPos pos = placeOnGround("guidedmissiles:launcher", 3, 3);
        // A LinkedHashMap keeps the nine tiers first and the five special missiles after them;
        // each tier N maps to "N standard".
        Map<String, String> expected = new java.util.LinkedHashMap<>();
        for (int tier = 1; tier <= 9; tier++) expected.put("missile_tier_" + tier, tier + " standard");
        expected.putAll(Map.of("missile_hellfire", "2 hellfire", "missile_bunker_buster", "3 bunker_buster",
                "missile_cluster", "4 cluster", "missile_incendiary", "3 incendiary", "missile_chemical_smoke", "3 chemical_smoke"));
        // Each round inserts two missiles and takes them back, so the launcher is empty again and
        // its record shows only the current missile.
        for (Map.Entry<String, String> missile : expected.entrySet()) {
            insert(pos, "guidedmissiles:" + missile.getKey(), 2);
            LauncherSavedData.LauncherRecord record = launcherRecord(pos);
            assertEquals(missile.getValue() + " x2", record.cachedTier() + " " + record.cachedWarheadType() + " x" + record.cachedMissileCount());
            game.useOn(game.player(), pos, Direction.UP);
            assertEquals("2 " + missile.getKey(), game.player().m_21205_().toString());
        }
    }

    @Test
    void launcherScreenSetsNetworkBatteryNameAndSalvoDelay() {
        BlockPos pos = placeOnGround("guidedmissiles:launcher", 3, 3);
        // "1,5" comes back as 30 here and "2,5" as 50 later, twenty times the number, so the comma
        // is read as a decimal point.
        configureLauncher(pos, "alpha", "3", "Norte", "1,5");

        assertNull(game.client().f_91080_);
        LauncherBlockEntity launcher = launcher(pos);
        assertEquals(List.of("alpha", 3, "Norte", 30), List.of(launcher.getNetworkId(), launcher.getBatteryId(),
                launcher.getCustomName(), launcher.getBatteryLaunchDelayTicks()));
        LauncherSavedData.LauncherRecord record = launcherRecord(pos);
        assertEquals(List.of("alpha", 3, "Norte", 30), List.of(record.networkId(), record.batteryId(),
                record.customName(), record.launchDelayTicks()));
        // The battery's delay can also be looked up by network and battery id through
        // LauncherSavedData.
        assertEquals(30, LauncherSavedData.get(game.level()).getBatteryLaunchDelay(game.level(), "alpha", 3));
    }

    // Rules of the launcher's settings: a battery that is not a number sends nothing; blank delay and name, clamps, battery at least 1.
    @Test
    void launcherSettingsFallBackAndClamp() {
        BlockPos pos = placeOnGround("guidedmissiles:launcher", 3, 3);
        // Battery "x" is not a number, so nothing is saved: the screen stays open and the launcher
        // keeps "1", 1 and "Launcher".
        configureLauncher(pos, "alpha", "x", "Norte", "3");
        assertInstanceOf(LauncherScreen.class, game.client().f_91080_);
        assertEquals(List.of("1", 1, "Launcher"), List.of(launcher(pos).getNetworkId(), launcher(pos).getBatteryId(),
                launcher(pos).getCustomName()));
        game.client().hostKey(ESCAPE);

        // Battery 0 is raised to 1, a blank name falls back to "Launcher" and a blank delay gives
        // 18 ticks.
        configureLauncher(pos, "beta", "0", " ", "");
        assertEquals(List.of("beta", 1, "Launcher", 18), List.of(launcher(pos).getNetworkId(), launcher(pos).getBatteryId(),
                launcher(pos).getCustomName(), launcher(pos).getBatteryLaunchDelayTicks()));
        // A delay of 60 is clamped to 200 ticks, and 0,01 is raised to 2 ticks.
        configureLauncher(pos, "beta", "1", "A", "60");
        assertEquals(200, launcher(pos).getBatteryLaunchDelayTicks());
        configureLauncher(pos, "beta", "1", "A", "0,01");
        assertEquals(2, launcherRecord(pos).launchDelayTicks());
    }

    @Test
    void ownersWhitelistLetsANamedPlayerInWhoCannotEditIt() {
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        ServerPlayer alex = game.join("Alex", new Vec3(2.5D, 64.0D, 5.5D));
        rightClick(pos);
        // Acesso opens the access panel, where the owner types the whitelist.
        click("Acesso");
        fill("Whitelist", "Alex");
        click("Salvar whitelist");
        assertTrue(drawn().contains("Whitelist atualizada."), drawn().toString());
        game.client().hostKey(ESCAPE);

        // Alex, now on the list, can open the radar screen but is told that only the owner may
        // edit.
        game.playAs(alex);
        rightClick(pos);
        assertInstanceOf(RadarScreen.class, game.client().f_91080_);
        click("Acesso");
        assertTrue(drawn().containsAll(List.of("Dono: Dev", "Somente o dono pode editar.")), drawn().toString());
        click("Salvar whitelist");
        // His save changes nothing: the list still holds the lower-cased name the owner saved.
        assertEquals("alex", radar(pos).getTerminalWhitelistText());
    }

    // Rules of the whitelist: the server refuses a non-owner's whitelist, keeps the owner out of it, answers a cleared list.
    @Test
    void onlyTheOwnerCanChangeTheWhitelist() {
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        ServerPlayer dev = game.player();
        ServerPlayer alex = game.join("Alex", new Vec3(2.5D, 64.0D, 5.5D));
        rightClick(pos);
        click("Acesso");
        // Names split on semicolons, commas and spaces are lower-cased and the owner's own name is
        // dropped, which gives "alex, steve".
        fill("Whitelist", "dev; ALEX,  steve");
        click("Salvar whitelist");
        assertEquals("alex, steve", radar(pos).getTerminalWhitelistText());

        game.client().hostKey(ESCAPE);
        game.playAs(alex);
        rightClick(pos);
        // A packet sent straight from Alex, without the screen, tries to clear the list; the
        // server refuses it and the list is unchanged.
        ModMessages.sendToServer(new SetRadarAccessListPacket(pos, ""));
        click("Acesso");
        assertTrue(drawn().contains("Somente Dev pode editar a whitelist."), drawn().toString());
        assertEquals("alex, steve", radar(pos).getTerminalWhitelistText());

        game.client().hostKey(ESCAPE);
        game.playAs(dev);
        rightClick(pos);
        click("Acesso");
        fill("Whitelist", "");
        click("Salvar whitelist");
        assertTrue(drawn().contains("Whitelist limpa."), drawn().toString());
        // Saving an empty whitelist is answered with "Whitelist limpa.", and Alex loses access.
        assertFalse(radar(pos).canAccessTerminal(alex));
    }

    @Test
    void tabletBindsToARadarAndOpensItFromAfar() {
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        game.give(game.player(), "guidedmissiles:radar_tablet", 1);
        game.sneak(game.player(), true);
        // A sneaking right-click on the radar with the tablet binds the tablet to network ID 1 and
        // opens the tablet screen.
        rightClick(pos);
        assertEquals(List.of("Tablet vinculado ao ID 1."), game.player().hostActionBar);
        assertInstanceOf(RadarTabletScreen.class, game.client().f_91080_);
        game.client().hostKey(ESCAPE);

        game.sneak(game.player(), false);
        game.moveTo(game.player(), new Vec3(3000.5D, 64.0D, 3000.5D));
        game.tick(40);
        // 3000 blocks away the radar's chunk is unloaded, yet a plain use of the tablet still
        // opens that radar's screen.
        assertFalse(game.level().m_7726_().hostChunkLoaded(0, 0));
        game.use(game.player(), InteractionHand.MAIN_HAND);
        game.tick(2);
        RadarScreen screen = assertInstanceOf(RadarScreen.class, game.client().f_91080_);
        assertEquals(pos, screen.hostMenu().blockEntity.m_58899_());
    }

    @Test
    void tabletScreenOpensTheRadarOfTheTypedNetwork() {
        BlockPos pos = placeOnGround("guidedmissiles:radar", 0, 3);
        game.give(game.player(), "guidedmissiles:radar_tablet", 1);
        game.sneak(game.player(), true);
        // Sneak-using the tablet in the air opens the tablet screen; Ctrl+A selects the box so the
        // typed network replaces its text.
        game.use(game.player(), InteractionHand.MAIN_HAND);
        game.tick(2);
        assertInstanceOf(RadarTabletScreen.class, game.client().f_91080_);
        game.client().hostKey(65, 2);
        game.client().hostType("zzz");
        click("Acessar");
        // An unknown network closes the screen and reports it on the action bar.
        assertNull(game.client().f_91080_);
        assertEquals(List.of("Nenhum radar encontrado no canal zzz."), game.player().hostActionBar);

        // The player is still sneaking, so the use opens the tablet screen again.
        game.use(game.player(), InteractionHand.MAIN_HAND);
        game.tick(2);
        game.client().hostKey(65, 2);
        game.client().hostType("1");
        click("Acessar");
        RadarScreen screen = assertInstanceOf(RadarScreen.class, game.client().f_91080_);
        assertEquals(pos, screen.hostMenu().blockEntity.m_58899_());
        // Opening a radar through its network also stores that radar's z, 3, in the tablet's tag.
        assertEquals(3, game.player().m_21205_().m_41783_().m_128451_("RadarZ"));
    }

    @Test
    void radarAndLauncherComeBackAsTheyWereAfterARestart() {
        BlockPos launcherPos = placeOnGround("guidedmissiles:launcher", 3, 3);
        // The "2,5" delay is saved as 50 ticks; three cluster missiles go in once the screen has
        // closed.
        configureLauncher(launcherPos, "alpha", "2", "Sul", "2,5");
        insert(launcherPos, "guidedmissiles:missile_cluster", 3);
        BlockPos radarPos = placeOnGround("guidedmissiles:radar", 0, 3);
        rightClick(radarPos);
        fill("Network", "alpha");
        fill("Range", "750");
        fill("Underground cover", "8");
        click("Salvar");
        click("BLOCO");
        click("Acesso");
        fill("Whitelist", "Alex");
        click("Salvar whitelist");
        game.client().hostKey(ESCAPE);
        game.tick(20);
        RadarSavedData.RadarRecord radarBefore = radarRecord(radarPos);
        LauncherSavedData.LauncherRecord launcherBefore = launcherRecord(launcherPos);

        // After the restart everything is read back: block entities, the stored stack, and records
        // that must equal the ones taken before.
        game.restart();
        game.tick(20);

        RadarBlockEntity radar = radar(radarPos);
        assertEquals(List.of("alpha", 750, 8, true, "Dev", "alex"), List.of(radar.getNetworkId(), radar.getScanRadius(),
                radar.getUndergroundCoverThreshold(), radar.isDamageOnlyWarhead(), radar.getTerminalOwnerName(),
                radar.getTerminalWhitelistText()));
        assertTrue(radar.isTerminalOwner(game.player()));
        LauncherBlockEntity launcher = launcher(launcherPos);
        assertEquals(List.of("alpha", 2, "Sul", 50, "3 missile_cluster"), List.of(launcher.getNetworkId(),
                launcher.getBatteryId(), launcher.getCustomName(), launcher.getBatteryLaunchDelayTicks(),
                stored(launcherPos).toString()));
        assertEquals(radarBefore, radarRecord(radarPos));
        assertEquals(launcherBefore, launcherRecord(launcherPos));
        assertEquals(50, LauncherSavedData.get(game.level()).getBatteryLaunchDelay(game.level(), "alpha", 2));
    }
}
