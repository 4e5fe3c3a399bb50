// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    /**
     * Values run false then true, the reverse of Minecraft, whose BooleanProperty lists true
     * first.
     */
    private static final List<Boolean> VALUES = List.of(false, true);

    protected BooleanProperty(String name) { super(name, Boolean.class); }

    /** create(name). */
    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); }

    @Override
    public List<Boolean> hostValues() { return VALUES; }
}
