// Stand-in for Minecraft's com.mojang.datafixers.types.Type, written from the mod's calls.
package com.mojang.datafixers.types;

/**
 * Empty, unlike DataFixerUpper's abstract Type with its many methods.
 */
public abstract class Type<A> {
}
