// Stand-in for Minecraft's PlayerSkin (host API; not the real record): only the skin texture id, which picks the face PlayerFaceRenderer draws.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
