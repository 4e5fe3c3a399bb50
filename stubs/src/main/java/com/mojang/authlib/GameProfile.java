// Stand-in for Minecraft's com.mojang.authlib.GameProfile, written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }

    /** Host: the profile's UUID (a player's entity UUID). */
    public UUID hostId() { return id; }
}
