// The host's registry of one kind (blocks, items, ...): the stand-in behind ForgeRegistries.X and BuiltInRegistries.X.
package standin;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Lookups of an unknown id or an unregistered value give null here, whereas Forge's and vanilla's
 * registries that have a default (items default to air) give that default entry or key.
 */
public final class HostRegistry<T> implements IForgeRegistry<T>, DefaultedRegistry<T> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<T, Holder<T>> holders = new IdentityHashMap<>();

    public HostRegistry(String name) { this.name = new ResourceLocation("minecraft", name); }

    @Override
    public void hostRegister(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("duplicate id " + id + " in registry " + name);
        if (byValue.containsKey(value)) throw new IllegalStateException(value + " registered twice in registry " + name);
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceLocation getKey(T value) { return byValue.get(value); }

    @Override
    public T getValue(ResourceLocation id) { return byId.get(id); }

    @Override
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    /** getOptional(id). */
    @Override
    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    /** wrapAsHolder(value). */
    @Override
    public Holder<T> m_263177_(T value) { return holders.computeIfAbsent(value, Holder.Reference::new); }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }

    @Override
    public String toString() { return "Registry[" + name + ", " + byId.size() + " entries]"; }
}
