// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values, BlockState::new);
    }

    /** Host: the state as saved in chunks: block id and property values by name. */
    public CompoundTag hostSave() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(ForgeRegistries.BLOCKS.getKey(m_60734_())));
        CompoundTag props = new CompoundTag();
        for (Map.Entry<Property<?>, Comparable<?>> e : hostValues().entrySet()) props.m_128359_(e.getKey().toString(), nameOf(e.getKey(), e.getValue()));
        if (!props.m_128456_()) tag.m_128365_("Properties", props);
        return tag;
    }

    /** Host: the state saved by hostSave, or null if its block is unknown. */
    public static BlockState hostLoad(CompoundTag tag) {
        // A name with no namespace, such as "stone", splits into one part, so the state loads as
        // null instead of reading as minecraft:stone.
        String[] id = tag.m_128461_("Name").split(":", 2);
        Block block = id.length == 2 ? ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id[0], id[1])) : null;
        if (block == null) return null;
        BlockState state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> p : state.hostValues().keySet()) {
            if (props.m_128441_(p.toString())) state = withSaved(state, p, props.m_128461_(p.toString()));
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.hostName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withSaved(BlockState state, Property<T> property, String saved) {
        T value = property.hostParse(saved);
        return value == null ? state : state.m_61124_(property, value);
    }
}
