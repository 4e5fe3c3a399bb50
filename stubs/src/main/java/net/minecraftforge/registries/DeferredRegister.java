// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private static final List<DeferredRegister<?>> ON_A_BUS = new ArrayList<>();

    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean fired;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    /** create(registry, modid). */
    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    /** register(name, supplier): queue an entry. */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (fired) throw new IllegalStateException("cannot register " + name + " after registration fired");
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /** register(modBus): create the queued entries when the registration event fires. */
    public void register(IEventBus bus) {
        if (!ON_A_BUS.contains(this)) ON_A_BUS.add(this);
    }

    /** Host: the registration step for one registry; every DeferredRegister hooked on a bus for it calls its suppliers once. */
    public static void hostFire(IForgeRegistry<?> registry) {
        for (DeferredRegister<?> deferred : new ArrayList<>(ON_A_BUS)) {
            if (deferred.registry == registry && !deferred.fired) deferred.fire();
        }
    }

    private void fire() {
        fired = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.hostRegister(e.getKey().hostId(), value);
            e.getKey().bind(value);
        }
    }
}
