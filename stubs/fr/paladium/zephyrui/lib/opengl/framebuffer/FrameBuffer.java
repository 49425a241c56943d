// Stand-in for ZephyrUI's FrameBuffer: a GL framebuffer that its finalizer deletes.
package fr.paladium.zephyrui.lib.opengl.framebuffer;

import net.minecraft.client.renderer.texture.TextureUtil;

import org.lwjgl.opengl.GL30;

public class FrameBuffer {

    private final int framebufferId = GL30.glGenFramebuffers();

    public void delete() {
        GL30.glDeleteFramebuffers(framebufferId);
        TextureUtil.RELEASED.add("FrameBuffer.delete");
    }

    @Override
    public void finalize() {
        delete();
    }
}
