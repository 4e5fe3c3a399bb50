// Stand-in for Forge's net.minecraftforge.fml.ModList, written from the mod's calls.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Empty until the host marks ids present.
     */
    private final Set<String> loaded = new HashSet<>();

    /** get(). */
    public static ModList get() { return INSTANCE; }

    /** isLoaded(modId). */
    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Host: marks a mod id present (true) or absent (false). */
    public void hostSetPresent(String modId, boolean present) {
        if (present) loaded.add(modId);
        else loaded.remove(modId);
    }
}
