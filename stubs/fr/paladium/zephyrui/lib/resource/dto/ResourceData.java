// Stand-in for ZephyrUI's ResourceData: a texture that its finalizer clears.
package fr.paladium.zephyrui.lib.resource.dto;

import net.minecraft.client.renderer.texture.TextureUtil;

import org.lwjgl.opengl.GL11;

public class ResourceData {

    private final int textureId = GL11.glGenTextures();

    public void clear() {
        GL11.glDeleteTextures(textureId);
        TextureUtil.RELEASED.add("ResourceData.clear");
    }

    @Override
    public void finalize() {
        clear();
    }
}
