// Stand-in for the game's start: asks a PalaMod handler, then has the Zephyr objects finalized off the GL thread and runs a frame.
package net.minecraft.client.main;

import fr.paladium.palamod.modules.paladium.common.events.PlayerHandler;
import fr.paladium.zephyrui.lib.opengl.framebuffer.FrameBuffer;
import fr.paladium.zephyrui.lib.resource.dto.ResourceData;
import fr.paladium.zephyrui.lib.resource.vanilla.AsyncResourceLocation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.world.World;

public class Main {

    /**
     * The game's Main parses launch options and starts the client, while this one ignores its
     * arguments and runs only the steps below.
     */
    public static void main(final String[] args) throws InterruptedException {
        System.out.println("PlayerHandler.onPlayerAttack answered " + new PlayerHandler().onPlayerAttack(new World(), 0, 64, 0));

        final Minecraft minecraft = new Minecraft();
        final ResourceData data = new ResourceData();
        final FrameBuffer framebuffer = new FrameBuffer();
        final AsyncResourceLocation location = new AsyncResourceLocation();
        final Thread finalizer = new Thread(() -> {
            data.finalize();
            framebuffer.finalize();
            location.finalize();
        });
        finalizer.start();
        finalizer.join();
        System.out.println("Released on the finalizer thread: " + TextureUtil.RELEASED);
        minecraft.func_71411_J();
        System.out.println("Released after a frame: " + TextureUtil.RELEASED);
    }
}
