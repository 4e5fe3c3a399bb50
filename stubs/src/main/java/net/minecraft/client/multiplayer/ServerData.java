// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData, written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    /** name. */
    public String f_105362_;
    /** ip. */
    public String f_105363_;

    public ServerData(String name, String ip) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
