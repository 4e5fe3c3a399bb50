// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability, written from the mod's calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    Capability(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
