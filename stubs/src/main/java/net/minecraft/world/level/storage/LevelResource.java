// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource, written from the mod's calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the save folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    /** Host: the path of this resource inside the save folder. */
    public String hostId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
