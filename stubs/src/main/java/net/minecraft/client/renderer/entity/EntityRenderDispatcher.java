// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/** Renderers per entity type, built from the providers the mods registered (once per JVM, at mod loading). */
public class EntityRenderDispatcher {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** camera. */
    public Camera f_114358_ = new Camera();

    /** Host: a provider registered through EntityRenderersEvent.RegisterRenderers. */
    public static void hostRegisterProvider(EntityType<?> type, EntityRendererProvider<?> provider) { PROVIDERS.put(type, provider); }

    public static boolean hostHasProvider(EntityType<?> type) { return PROVIDERS.containsKey(type); }

    /** cameraOrientation(). */
    public Quaternionf m_253208_() { return new Quaternionf(f_114358_.hostRotation()); }

    /** Host: the renderer of this entity's type (built on first use), or null when none was registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> hostRenderer(T entity) {
        EntityType<?> type = entity.m_6095_();
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        if (provider == null) return null;
        // Built lazily here; Minecraft builds every renderer together on resource reload.
        return (EntityRenderer<T>) renderers.computeIfAbsent(type, t -> provider.create(new EntityRendererProvider.Context(this)));
    }
}
