// The host's mod loader (what FML does): finds the mods on the class path, builds them and fires Forge's loading events.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

public final class Mods {
    /** This JVM is a physical client (it also runs the integrated server). */
    public static final Dist DIST = Dist.CLIENT;

    /** Vanilla classes whose constants register "minecraft:..." objects; loaded before the mods. */
    private static final String[] VANILLA = {
        "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
        "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.entity.BlockEntityType",
        "net.minecraft.world.inventory.MenuType", "net.minecraft.world.item.CreativeModeTabs",
        "standin.Mobs", "standin.VanillaItems",
    };

    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A loaded mod: its id, its MOD bus and its instance. */
    public record LoadedMod(String modId, IEventBus modBus, Object instance) {}

    private static final Map<String, LoadedMod> MODS = new LinkedHashMap<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TABS = new LinkedHashMap<>();
    private static final Map<Class<?>, Event> POSTED = new LinkedHashMap<>();
    private static boolean loaded;

    private Mods() {}

    /** Loads every mod on the class path once per JVM (later calls do nothing). */
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Mods.class.getClassLoader();
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored) {
                // not in this stand-in
            }
        }
        List<Found> found = find(loader);
        for (Found f : found) construct(f, loader);
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        namespaces.addAll(MODS.keySet());
        Languages.load(loader, namespaces);

        // Only DeferredRegister entries of these seven registries are filled, in this order,
        // whereas Forge fires RegisterEvent for every registry, vanilla and modded alike.
        for (IForgeRegistry<?> registry : List.of(ForgeRegistries.SOUND_EVENTS, ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS,
                ForgeRegistries.PARTICLE_TYPES, ForgeRegistries.MENU_TYPES, ForgeRegistries.BLOCK_ENTITY_TYPES, ForgeRegistries.ENTITY_TYPES)) {
            DeferredRegister.hostFire(registry);
        }
        dispatch(FMLCommonSetupEvent::new);
        // Each vanilla tab gets the event once, at load, and its list is kept for good, whereas
        // Forge fires it whenever the game builds a tab's contents, which can happen more than
        // once.
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.hostAll()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            postToMods(event);
            TABS.put(tab, event.hostEntries());
        }
        dispatch(FMLClientSetupEvent::new);
        postToMods(new EntityRenderersEvent.RegisterRenderers());
        postToMods(new RegisterParticleProvidersEvent());
    }

    /** The mods loaded, by id. */
    public static Map<String, LoadedMod> loaded() { return Collections.unmodifiableMap(MODS); }

    /** What a vanilla creative tab was given by BuildCreativeModeTabContentsEvent (empty if nothing). */
    public static List<ItemStack> tabContents(ResourceKey<CreativeModeTab> tab) { return TABS.getOrDefault(tab, List.of()); }

    /** The last loading event of that class posted to the mods (e.g. EntityRenderersEvent.RegisterRenderers), or null. */
    public static <T extends Event> T postedEvent(Class<T> type) { return type.cast(POSTED.get(type)); }

    /** ModList.isLoaded answers true for this id from now on (an optional mod the host stands in for). */
    public static void hostMarkPresent(String modId) { ModList.get().hostSetPresent(modId, true); }

    /** ModList.isLoaded answers false for this id again (only for ids marked with hostMarkPresent). */
    public static void hostMarkAbsent(String modId) {
        if (!MODS.containsKey(modId)) ModList.get().hostSetPresent(modId, false);
    }

    /** A ParallelDispatchEvent: one per mod, all posted, then each one's enqueued work on the main thread. */
    private static void dispatch(Supplier<ParallelDispatchEvent> factory) {
        // Each mod's handlers run one after another on this thread, not in parallel as in FML.
        // Enqueued work still runs only after every mod has had its event.
        List<ParallelDispatchEvent> events = new ArrayList<>();
        for (LoadedMod mod : MODS.values()) {
            ParallelDispatchEvent event = factory.get();
            mod.modBus().post(event);
            POSTED.put(event.getClass(), event);
            events.add(event);
        }
        for (ParallelDispatchEvent event : events) event.hostRunWork();
    }

    private static void postToMods(Event event) {
        for (LoadedMod mod : MODS.values()) mod.modBus().post(event);
        POSTED.put(event.getClass(), event);
    }

    /** A mods.toml found on the class path: its mod ids and the classes of its root that carry @Mod or @EventBusSubscriber. */
    private record Found(List<String> modIds, List<String> annotated) {}

    private static List<Found> find(ClassLoader loader) {
        List<Found> result = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                List<String> ids;
                try (InputStream in = url.openStream()) {
                    ids = modIds(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                if (ids.isEmpty()) continue;
                result.add(new Found(ids, annotatedClasses(url)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    /** The modId values of the [[mods]] tables of a mods.toml. */
    static List<String> modIds(String toml) {
        // Only simple one-line modId entries inside [[mods]] tables are read, by hand. FML reads
        // the whole file with a real TOML parser, so multi-line or nested values are not
        // understood here.
        List<String> ids = new ArrayList<>();
        boolean inMods = false;
        for (String raw : toml.split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                inMods = line.replace(" ", "").equals("[[mods]]");
            } else if (inMods && line.startsWith("modId")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                int hash = value.indexOf('#');
                if (hash >= 0 && value.lastIndexOf('"') < hash) value = value.substring(0, hash).strip();
                ids.add(value.replace("\"", "").replace("'", "").strip());
            }
        }
        return ids;
    }

    private static List<String> annotatedClasses(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (annotated(in.readAllBytes())) names.add(className(entry.getName()));
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Paths.get(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (annotated(Files.readAllBytes(p))) names.add(className(root.relativize(p).toString().replace('\\', '/')));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String className(String path) { return path.substring(0, path.length() - ".class".length()).replace('/', '.'); }

    private static boolean annotated(byte[] classFile) {
        // A class counts as annotated when its raw bytes contain either descriptor anywhere,
        // rather than after a parse of its annotations as in FML's scan. The ISO-8859-1 decoding
        // maps each byte to one char, so the search stays byte-exact, and construct later checks
        // the real annotation.
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_DESC) || text.contains(SUBSCRIBER_DESC);
    }

    private static void construct(Found found, ClassLoader loader) {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : found.annotated()) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("cannot load " + name, e);
            }
        }
        for (String modId : found.modIds()) {
            if (MODS.containsKey(modId)) continue;
            Class<?> modClass = classes.stream()
                    .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                    .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));
            EventBus modBus = new EventBus(modId);
            ModList.get().hostSetPresent(modId, true);
            FMLJavaModLoadingContext.hostSet(new FMLJavaModLoadingContext(modBus));
            Object instance;
            try {
                Constructor<?> ctor = modClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                instance = ctor.newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("mod " + modId + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mod " + modId + " has no usable constructor", e);
            } finally {
                FMLJavaModLoadingContext.hostSet(null);
            }
            MODS.put(modId, new LoadedMod(modId, modBus, instance));
            boolean single = found.modIds().size() == 1;
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null) continue;
                boolean ours = sub.modid().equals(modId) || (sub.modid().isEmpty() && single);
                if (!ours || !Arrays.asList(sub.value()).contains(DIST)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            }
        }
    }
}
