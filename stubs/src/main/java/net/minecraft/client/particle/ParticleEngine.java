// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine, written from the mod's calls.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Makes particles through the providers the mods registered and ticks them; draws nothing. Counts every particle
 * asked for, by type (types without a provider are only counted).
 */
public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;
    private static final Map<ParticleType<?>, SpriteParticleRegistration<?>> REGISTRATIONS = new LinkedHashMap<>();

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Map<Object, Integer> counts = new LinkedHashMap<>();
    private ClientLevel level;

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** Host: a sprite-based provider registered through RegisterParticleProvidersEvent (kept for the JVM, like the mods). */
    public static void hostRegisterSpriteSet(ParticleType<?> type, SpriteParticleRegistration<?> registration) {
        REGISTRATIONS.put(type, registration);
    }

    public ParticleEngine() {
        REGISTRATIONS.forEach((type, registration) -> providers.put(type, registration.create(spriteSet(type))));
    }

    public void hostSetLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Host: createParticle(options, x, y, z, xd, yd, zd): counts it, and makes it when its type has a provider. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle hostAdd(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Object type = typeOf(options);
        counts.merge(type, 1, Integer::sum);
        ParticleProvider provider = providers.get(type);
        if (provider == null || level == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            if (particles.size() >= MAX_PARTICLES) particles.remove(0);
            particles.add(particle);
        }
        return particle;
    }

    /** Host: tick(): ticks every particle and drops the dead ones. */
    public void hostTick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.m_5989_();
        }
        particles.removeIf(p -> !p.m_107276_());
    }

    /** Host: the live particles. */
    public List<Particle> hostParticles() { return particles; }

    /** Host: how many particles of this type were asked for. */
    public int hostCount(ParticleType<?> type) { return counts.getOrDefault(type, 0); }

    /** Host: counts by type id ("minecraft:flame", "guidedmissiles:glint"; other options by class name). */
    public Map<String, Integer> hostCounts() {
        Map<String, Integer> named = new LinkedHashMap<>();
        counts.forEach((type, n) -> named.merge(nameOf(type), n, Integer::sum));
        return named;
    }

    public boolean hostHasProvider(ParticleType<?> type) { return providers.containsKey(type); }

    private static Object typeOf(ParticleOptions options) {
        return options instanceof ParticleType<?> type ? type : options.getClass();
    }

    private static String nameOf(Object type) {
        if (type instanceof ParticleType<?> t) {
            ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(t);
            return id == null ? String.valueOf(t) : id.toString();
        }
        return ((Class<?>) type).getSimpleName();
    }

    private static SpriteSet spriteSet(ParticleType<?> type) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        List<ResourceLocation> sprites = new ArrayList<>();
        if (id != null) {
            String path = "assets/" + id.m_135827_() + "/particles/" + id.m_135815_() + ".json";
            try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher list = Pattern.compile("\"textures\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
                    if (list.find()) {
                        Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
                        while (name.find()) {
                            ResourceLocation sprite = ResourceLocation.m_135820_(name.group(1));
                            if (sprite != null) sprites.add(sprite);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        }
        List<ResourceLocation> fixed = List.copyOf(sprites);
        return () -> fixed;
    }
}
