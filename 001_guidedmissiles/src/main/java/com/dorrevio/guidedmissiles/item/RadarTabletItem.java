/*
 * Ties a handheld tablet to a radar block and opens that radar's terminal remotely within the same
 * dimension. Clicking a radar writes its network ID, dimension and position into the stack's tag
 * and sends the client the ID screen. Right-clicking in the air either opens the stored radar at
 * once or sends the ID screen so the player can choose a channel. openRadarForNetwork is the
 * server entry that turns a channel into a radar: it tries the held tablets' bound positions
 * first, then the saved radars on that channel, and falls back to a detached copy rebuilt from
 * saved data when no live block entity is found. Ownership and access checks run last, just before
 * the menu opens.
 */
package com.dorrevio.guidedmissiles.item;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.client.gui.RadarMenu;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.OpenRadarTabletScreenPacket;
import com.dorrevio.guidedmissiles.registry.ModBlocks;
import com.dorrevio.guidedmissiles.server.RemoteRadarChunkManager;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class RadarTabletItem extends Item {

    /**
     * Tag keys written together by bindToRadar; findBoundRadar treats the presence of RadarX alone
     * as proof that a position was stored.
     */
    private static final String TAG_NETWORK_ID = "NetworkId";
    private static final String TAG_DIMENSION = "RadarDimension";
    private static final String TAG_X = "RadarX";
    private static final String TAG_Y = "RadarY";
    private static final String TAG_Z = "RadarZ";

    public RadarTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockEntity blockEntity = level.m_7702_(context.m_8083_());

        if (blockEntity instanceof RadarBlockEntity radar) {
            if (!level.f_46443_ && context.m_43723_() instanceof ServerPlayer player) {
                bindToRadar(context.m_43722_(), level, radar);
                ModMessages.sendToPlayer(new OpenRadarTabletScreenPacket(radar.getNetworkId()), player);
                player.m_5661_(Component.m_237113_("Tablet vinculado ao ID " + radar.getNetworkId() + "."), true);
            }

            return InteractionResult.m_19078_(level.f_46443_);
        }

        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (hasStoredNetworkId(stack) && !player.m_6144_()) {
                openRadarForNetwork(serverPlayer, networkId(stack));
            } else {
                ModMessages.sendToPlayer(new OpenRadarTabletScreenPacket(networkId(stack)), serverPlayer);
            }
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Ultimo ID: " + networkId(stack)).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237113_(hasStoredNetworkId(stack)
                ? "Clique direito para acessar direto."
                : "Clique direito para digitar o ID do radar.").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Shift + clique direito para trocar o ID.").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_("Clique em um radar para preencher o ID.").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * The lookup order matters: a main-hand tablet's bound position wins over the off-hand's, and
     * both win over the channel search, so when two radars share a channel the one the tablet last
     * bound is chosen. Whatever radar is found is then bound to the held tablet, so the next plain
     * right-click opens it directly.
     */
    public static void openRadarForNetwork(ServerPlayer player, String requestedNetworkId) {
        ServerLevel level = player.m_284548_();
        String networkId = sanitizeNetworkId(requestedNetworkId);
        RadarBlockEntity radar = findBoundRadar(level, player.m_21205_(), networkId);

        if (radar == null) {
            radar = findBoundRadar(level, player.m_21206_(), networkId);
        }

        if (radar == null) {
            radar = findRadarByNetwork(level, networkId);
        }

        if (radar == null) {
            player.m_5661_(Component.m_237113_("Nenhum radar encontrado no canal " + networkId + "."), true);
            return;
        }

        bindHeldTablet(player, level, radar);
        openRadarForPlayer(player, radar);
    }

    @Nullable
    private static RadarBlockEntity findBoundRadar(ServerLevel level, ItemStack stack, String networkId) {
        if (!(stack.m_41720_() instanceof RadarTabletItem)) {
            return null;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_X)) {
            return null;
        }

        // The stored dimension string must equal this level's key, so a tablet bound elsewhere
        // falls through to the channel search.
        if (!level.m_46472_().m_135782_().toString().equals(tag.m_128461_(TAG_DIMENSION))) {
            return null;
        }

        BlockPos pos = new BlockPos(tag.m_128451_(TAG_X), tag.m_128451_(TAG_Y), tag.m_128451_(TAG_Z));
        RadarBlockEntity radar = loadRadarAt(level, pos, networkId);
        if (radar != null) {
            return radar;
        }

        return snapshotRadar(RadarSavedData.get(level).getRadar(level, pos), networkId);
    }

    @Nullable
    private static RadarBlockEntity findRadarByNetwork(ServerLevel level, String networkId) {
        RadarSavedData savedData = RadarSavedData.get(level);
        RadarBlockEntity snapshotFallback = null;
        for (RadarSavedData.RadarRecord record : savedData.getRadars(level, networkId)) {
            RadarBlockEntity radar = loadRadarAt(level, record.pos(), networkId);
            if (radar != null) {
                return radar;
            }

            // Prefer a live radar; remember the first saved snapshot in case none is loaded
            if (snapshotFallback == null) {
                snapshotFallback = snapshotRadar(record, networkId);
            }
        }

        return snapshotFallback;
    }

    @Nullable
    private static RadarBlockEntity loadRadarAt(ServerLevel level, BlockPos pos, String networkId) {
        RemoteRadarChunkManager.holdRadarChunk(level, pos, 220);

        BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(level, pos);
        if (blockEntity instanceof RadarBlockEntity radar && radar.getNetworkId().equals(networkId)) {
            radar.refreshWorldSnapshot(level);
            return radar;
        }

        return null;
    }

    @Nullable
    private static RadarBlockEntity snapshotRadar(@Nullable RadarSavedData.RadarRecord record, String networkId) {
        // A missing record or one from another channel gives no snapshot.
        if (record == null || !record.networkId().equals(networkId)) {
            return null;
        }

        // Detached block entity rebuilt from saved data, used when the radar chunk is not loaded
        CompoundTag snapshot = snapshotFromRecord(record);
        RadarBlockEntity radar = new RadarBlockEntity(record.pos(), ModBlocks.RADAR_BLOCK.get().m_49966_());
        radar.m_142466_(snapshot);
        // Checked again after loading, because a non-empty snapshot tag keeps the NetworkId it
        // already held instead of the record's.
        return radar.getNetworkId().equals(networkId) ? radar : null;
    }

    private static CompoundTag snapshotFromRecord(RadarSavedData.RadarRecord record) {
        // Writes into the tag returned by the record and returns it. An empty tag is seeded with
        // the record's channel and alert flag; every tag then gets the record's last world center
        // with HasLastWorldCenter set to true.
        CompoundTag snapshot = record.snapshotTag();
        if (snapshot.m_128456_()) {
            snapshot.m_128359_("NetworkId", record.networkId());
            snapshot.m_128379_("AlertEnabled", record.activeAlert());
        }

        snapshot.m_128379_("HasLastWorldCenter", true);
        snapshot.m_128347_("LastWorldX", record.worldX());
        snapshot.m_128347_("LastWorldY", record.worldY());
        snapshot.m_128347_("LastWorldZ", record.worldZ());
        return snapshot;
    }

    private static void openRadarForPlayer(ServerPlayer player, RadarBlockEntity radar) {
        // An unowned radar is claimed by the player opening it, before the access check runs.
        if (!radar.hasTerminalOwner()) {
            radar.claimTerminalOwner(player);
        }

        if (!radar.canAccessTerminal(player)) {
            // A blank owner name is replaced by a generic label in the refusal message.
            String owner = radar.getTerminalOwnerName().isBlank() ? "outro jogador" : radar.getTerminalOwnerName();
            player.m_5661_(Component.m_237113_("Radar protegido por " + owner + ". Peca para entrar na whitelist."), true);
            return;
        }

        // The extra data is the radar position followed by an NBT tag from the radar; whatever
        // reads it on the client must consume them in that order.
        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return radar.m_5446_();
            }

            @Nullable
            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player menuPlayer) {
                return new RadarMenu(containerId, playerInventory, radar);
            }
        }, buffer -> {
            buffer.m_130064_(radar.m_58899_());
            buffer.m_130079_(radar.m_5995_());
        });
    }

    private static void bindToRadar(ItemStack stack, Level level, RadarBlockEntity radar) {
        // Creates the tag if missing and overwrites all five keys, so binding to another radar
        // fully replaces the previous binding.
        CompoundTag tag = stack.m_41784_();
        BlockPos pos = radar.m_58899_();

        tag.m_128359_(TAG_NETWORK_ID, radar.getNetworkId());
        tag.m_128359_(TAG_DIMENSION, level.m_46472_().m_135782_().toString());
        tag.m_128405_(TAG_X, pos.m_123341_());
        tag.m_128405_(TAG_Y, pos.m_123342_());
        tag.m_128405_(TAG_Z, pos.m_123343_());
    }

    /**
     * Returns a non-blank stored ID first, then a non-blank custom item name, then "1". Example: a
     * tablet with no stored ID renamed " 7 " reports "7".
     */
    public static String networkId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_NETWORK_ID)) {
            String networkId = tag.m_128461_(TAG_NETWORK_ID).trim();
            if (!networkId.isBlank()) {
                return networkId;
            }
        }

        if (stack.m_41788_()) {
            String customName = stack.m_41786_().getString().trim();
            if (!customName.isBlank()) {
                return customName;
            }
        }

        return "1";
    }

    private static boolean hasStoredNetworkId(ItemStack stack) {
        // Same test as the first branch of networkId, so an ID taken from the custom name does not
        // count as stored.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_NETWORK_ID) && !tag.m_128461_(TAG_NETWORK_ID).trim().isBlank();
    }

    /**
     * Null or blank input becomes channel "1"; longer input is cut to its first 64 characters, so
     * a 70-character ID is searched as its 64-character prefix.
     */
    private static String sanitizeNetworkId(String requestedNetworkId) {
        String networkId = requestedNetworkId == null ? "" : requestedNetworkId.trim();
        if (networkId.isBlank()) {
            return "1";
        }

        return networkId.length() > 64 ? networkId.substring(0, 64) : networkId;
    }

    /**
     * At most one tablet is rebound: the main hand if it holds a tablet, otherwise the off hand;
     * if neither does, nothing is written.
     */
    private static void bindHeldTablet(ServerPlayer player, Level level, RadarBlockEntity radar) {
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof RadarTabletItem) {
            bindToRadar(mainHand, level, radar);
            return;
        }

        ItemStack offHand = player.m_21206_();
        if (offHand.m_41720_() instanceof RadarTabletItem) {
            bindToRadar(offHand, level, radar);
        }
    }
}
