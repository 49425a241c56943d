// Stand-in for the game's Minecraft: its display, made as the game does on LWJGL 3, a hidden GLFW window
// whose context is current on the creating thread; func_71411_J() runs one frame of the game loop.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public class Minecraft {

    private final long window;

    public Minecraft() {
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(854, 480, "Minecraft 1.7.10", 0, 0);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /**
     * This only clears and swaps buffers; the game's loop also ticks and renders.
     */
    public void func_71411_J() {
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GLFW.glfwSwapBuffers(window);
    }
}
