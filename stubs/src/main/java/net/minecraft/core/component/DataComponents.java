// Stand-in for Minecraft's DataComponents (host API; not the real class): the item data component types.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = BuiltInRegistries.DATA_COMPONENT_TYPE.register(
            ResourceLocation.withDefaultNamespace("custom_data"), DataComponentType.of(CustomData.CODEC, CustomData.STREAM_CODEC));

    private DataComponents() {
    }
}
