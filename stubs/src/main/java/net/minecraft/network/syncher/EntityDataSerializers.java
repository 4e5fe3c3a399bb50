// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers, written from the mod's calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /** INT. */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {};
}
