// Stand-in for ZephyrUI's AsyncResourceLocation: a texture id that its finalizer deletes through TextureUtil.
package fr.paladium.zephyrui.lib.resource.vanilla;

import net.minecraft.client.renderer.texture.TextureUtil;

import org.lwjgl.opengl.GL11;

public class AsyncResourceLocation {

    private final int textureId = GL11.glGenTextures();

    @Override
    public void finalize() {
        TextureUtil.func_147942_a(textureId);
    }
}
