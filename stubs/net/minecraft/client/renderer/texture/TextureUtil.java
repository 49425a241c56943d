// Stand-in for the game's TextureUtil. RELEASED records, for tests and runs, each GL release that the stand-ins make.
package net.minecraft.client.renderer.texture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lwjgl.opengl.GL11;

public class TextureUtil {

    public static final List<String> RELEASED = new CopyOnWriteArrayList<>();

    public static void func_147942_a(final int textureId) {
        GL11.glDeleteTextures(textureId);
        RELEASED.add("texture " + textureId);
    }
}
