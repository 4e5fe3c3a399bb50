// Stand-in for Minecraft's net.minecraft.client.CameraType, written from the mod's calls.
package net.minecraft.client;

/**
 * Only FIRST_PERSON; vanilla also has the two third-person types.
 */
public enum CameraType {
    FIRST_PERSON
}
