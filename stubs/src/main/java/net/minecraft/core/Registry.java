// Stand-in for Minecraft's net.minecraft.core.Registry, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** wrapAsHolder(value). */
    Holder<T> m_263177_(T value);

    /** getOptional(id): empty for unknown ids. */
    Optional<T> m_6612_(ResourceLocation id);
}
