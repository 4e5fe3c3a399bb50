// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities, written from the mod's calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    /** ITEM_HANDLER. */
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
}
