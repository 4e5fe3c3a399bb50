// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import standin.Nbt;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    /** Host: the storage of one level, kept in dataDir/<name>.dat. */
    public DimensionDataStorage(Path dataDir) { this.dataDir = dataDir; }

    /** computeIfAbsent(loader, factory, name): from memory, else from its file, else new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag file = Nbt.read(hostFile(name));
            data = file != null ? loader.apply(file.m_128469_("data")) : factory.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Host: the file a SavedData of that name lives in. */
    public Path hostFile(String name) { return dataDir.resolve(name + ".dat"); }

    /** Host: writes every SavedData that is dirty. */
    public void hostSave() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().hostIsDirty()) continue;
            CompoundTag file = new CompoundTag();
            file.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            Nbt.write(file, hostFile(e.getKey()));
            e.getValue().hostSetDirty(false);
        }
    }
}
