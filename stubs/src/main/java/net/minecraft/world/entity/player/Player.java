// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** The game modes a player can be in. */
    public enum HostGameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(null, 0) {
        @Override
        public boolean m_6875_(Player player) { return true; }

        @Override
        public ItemStack m_7648_(Player player, int slotIndex) { return ItemStack.f_41583_; }
    };
    /** containerMenu: the open menu (the player's own inventory menu when none is open). */
    public AbstractContainerMenu f_36096_ = inventoryMenu;
    private HostGameMode gameMode = HostGameMode.SURVIVAL;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        if (gameProfile.hostId() != null) m_20084_(gameProfile.hostId());
    }

    /** getGameProfile(). */
    public GameProfile m_36316_() { return gameProfile; }

    /** getFoodData(). */
    public FoodData m_36324_() { return foodData; }

    /** getInventory(). */
    public Inventory m_150109_() { return inventory; }

    /** displayClientMessage(message, actionBar): shown by the client; a server player records and sends it. */
    public void m_5661_(Component message, boolean actionBar) {}

    /** isCreative(). */
    public boolean m_7500_() { return gameMode == HostGameMode.CREATIVE; }

    /** isSpectator(). */
    @Override
    public boolean m_5833_() { return gameMode == HostGameMode.SPECTATOR; }

    public HostGameMode hostGameMode() { return gameMode; }

    public void hostSetGameMode(HostGameMode mode) { this.gameMode = mode; }

    /** By name: "survival", "creative", "adventure", "spectator". */
    public void hostSetGameMode(String mode) { hostSetGameMode(HostGameMode.valueOf(mode.trim().toUpperCase(Locale.ROOT))); }

    @Override
    public boolean hostIsInvulnerableTo(DamageSource source) {
        return (m_7500_() || m_5833_()) && !source.hostBypassesInvulnerability();
    }

    /** getItemInHand(hand): the selected hotbar slot, or the offhand slot. */
    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.hostGetSelected() : inventory.f_35976_.get(0);
    }

    /** setItemInHand(hand, stack). */
    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    @Override
    public String hostName() { return gameProfile.getName(); }

    @Override
    protected boolean hostHasPhysics() { return false; }

    @Override
    protected boolean hostRemovedWhenDead() { return false; }

    /** Checks the open menu every tick on the server (stillValid) and closes it when it answers false. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = m_9236_();
        if (level != null && !level.f_46443_ && f_36096_ != inventoryMenu && !f_36096_.m_6875_(this)) hostCloseContainer();
    }

    public AbstractContainerMenu hostInventoryMenu() { return inventoryMenu; }

    public boolean hostHasMenuOpen() { return f_36096_ != inventoryMenu; }

    /** Opens a menu (what Player.openMenu / NetworkHooks.openScreen leave behind): it becomes the container menu. */
    public void hostOpenMenu(AbstractContainerMenu menu) { f_36096_ = menu == null ? inventoryMenu : menu; }

    /** Closes the open menu: back to the inventory menu. */
    public void hostCloseContainer() { f_36096_ = inventoryMenu; }
}
