/*
 * Names each warhead kind with a lowercase string id and resolves ids back to kinds.
 */
package com.dorrevio.guidedmissiles.entity;

import java.util.Locale;

public enum MissileWarheadType {
    STANDARD("standard"),
    HELLFIRE("hellfire"),
    BUNKER_BUSTER("bunker_buster"),
    CLUSTER("cluster"),
    INCENDIARY("incendiary"),
    CHEMICAL_SMOKE("chemical_smoke");

    private final String id;

    MissileWarheadType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Trims and lowercases with Locale.ROOT before matching, so " Cluster " gives CLUSTER. Null,
     * blank or unknown ids all return STANDARD.
     */
    public static MissileWarheadType byId(String id) {
        if (id == null || id.isBlank()) {
            return STANDARD;
        }

        String clean = id.trim().toLowerCase(Locale.ROOT);
        for (MissileWarheadType type : values()) {
            if (type.id.equals(clean)) {
                return type;
            }
        }
        return STANDARD;
    }
}
