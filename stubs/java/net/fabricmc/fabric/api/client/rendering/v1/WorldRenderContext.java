// Stand-in for the Fabric API's WorldRenderContext (not Fabric's code): what one frame's world
// pass hands its listeners.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

public record WorldRenderContext(PoseStack matrixStack, MultiBufferSource consumers, Camera camera) {
}
