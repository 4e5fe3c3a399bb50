// The host's part of the stand-in: a single-player game with the mods loaded, played the way a player plays it.
package standin;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class Game {
    public static final String PLAYER_NAME = "Dev";

    private final Path dir;
    private IntegratedServer server;
    private ServerPlayer player;
    private Minecraft client;

    private Game(Path dir) {
        this.dir = dir;
    }

    /** Loads the mods (once per JVM) and starts a single-player world in dir with one player. */
    public static Game start(Path dir) {
        Mods.loadMods();
        Game game = new Game(dir);
        game.open();
        return game;
    }

    private void open() {
        server = new IntegratedServer(dir.resolve("world"));
        server.hostStart();
        connect(new Vec3(0.5D, 64.0D, 0.5D));
    }

    /** The local player joins and the client starts on it. */
    private void connect(Vec3 pos) {
        playAs(join(PLAYER_NAME, pos));
    }

    public IntegratedServer server() { return server; }

    public Minecraft client() { return client; }

    public ServerLevel level() { return server.m_129783_(); }

    /** The local player, the one the client plays. */
    public ServerPlayer player() { return player; }

    /** Another player joins the server (no client of its own), standing at pos. */
    public ServerPlayer join(String name, Vec3 pos) {
        ServerLevel level = level();
        ServerPlayer joined = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        joined.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        server.m_6846_().hostJoin(joined);
        return joined;
    }

    public void leave(ServerPlayer who) { server.m_6846_().hostLeave(who); }

    /**
     * That player sits down at the client (as at their own computer): the client now plays them, the local player;
     * a right-click with no screen open uses the held item.
     */
    public void playAs(ServerPlayer who) {
        player = who;
        client = Minecraft.hostStart(server, who, dir.resolve("client"));
        client.hostUseAction = () -> use(who, InteractionHand.MAIN_HAND);
    }

    /** Runs n game ticks: the server tick (not while a pausing screen is open), then the client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (!client.m_91104_()) {
                server.hostTick();
            }
            client.hostTick();
        }
    }

    public static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
    }

    /** Puts count of the item into the player's selected hotbar slot. */
    public ItemStack give(ServerPlayer who, String itemId, int count) {
        ItemStack stack = new ItemStack(item(itemId), count);
        who.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    public void select(ServerPlayer who, int hotbarSlot) { who.m_150109_().hostSetSelected(hotbarSlot); }

    public void sneak(ServerPlayer who, boolean sneaking) { who.hostSetSneaking(sneaking); }

    public void moveTo(ServerPlayer who, Vec3 pos) { who.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /**
     * A right-click on a face of a block, as the server plays it for each hand: the block's use first (skipped
     * while sneaking with something in hand), then the held item's useOn, then, if both pass, the item's use.
     */
    public InteractionResult useOn(ServerPlayer who, BlockPos pos, Direction face) {
        Network.pumpServer(); // what the client sent before this click reaches the server first, as on a connection
        ServerLevel level = who.m_284548_();
        Vec3 hitPoint = Vec3.m_82512_(pos).m_82549_(new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_()).m_82490_(0.5D));
        BlockHitResult hit = new BlockHitResult(hitPoint, face, pos, false);
        boolean handsFull = !who.m_21205_().m_41619_() || !who.m_21206_().m_41619_();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = who.m_21120_(hand);
            if (!(who.m_6144_() && handsFull)) {
                BlockState state = level.m_8055_(pos);
                InteractionResult result = state.m_60734_().m_6227_(state, level, pos, who, hand, hit);
                if (result.hostConsumesAction()) {
                    return result;
                }
            }
            if (!stack.m_41619_()) {
                InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(level, who, hand, stack, hit));
                if (result.hostConsumesAction()) {
                    return result;
                }
            }
            InteractionResult used = use(who, hand);
            if (used.hostConsumesAction()) {
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    /** A right-click into the air with the item in that hand. */
    public InteractionResult use(ServerPlayer who, InteractionHand hand) {
        Network.pumpServer(); // as in useOn
        ItemStack stack = who.m_21120_(hand);
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(who.m_284548_(), who, hand);
        if (result.hostObject() != stack) {
            who.m_21008_(hand, result.hostObject());
        }
        return result.hostResult();
    }

    /** The player places the block item in hand against a face of the block at pos. */
    public InteractionResult place(ServerPlayer who, BlockPos against, Direction face) {
        return useOn(who, against, face);
    }

    /** The player mines the block at pos until it breaks: it turns to air and its onRemove runs (no loot tables here). */
    public boolean breakBlock(ServerPlayer who, BlockPos pos) {
        return who.m_284548_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** The operator's /kill command on an entity. */
    public void kill(Entity target) { target.m_6074_(); }

    /** The operator's /fill command: sets every block from the lower corner to the upper one (inclusive) to the block. */
    public void fill(BlockPos from, BlockPos to, String blockId) {
        BlockState state = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(blockId)).m_49966_();
        for (int x = from.m_123341_(); x <= to.m_123341_(); x++)
            for (int y = from.m_123342_(); y <= to.m_123342_(); y++)
                for (int z = from.m_123343_(); z <= to.m_123343_(); z++) level().m_7731_(new BlockPos(x, y, z), state, 3);
    }

    /** Saves the world, stops the server and starts a new one on the same folder; the player joins again. */
    public void restart() {
        Vec3 pos = player.m_20182_();
        client.hostStop();
        server.hostStop();
        server = new IntegratedServer(dir.resolve("world"));
        server.hostStart();
        connect(pos);
    }

    public void stop() {
        client.hostStop();
        server.hostStop();
        Network.localPlayer = null;
    }
}
