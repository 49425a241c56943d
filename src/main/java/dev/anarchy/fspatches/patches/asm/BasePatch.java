/*
 * Gives the class transformers that extend it two runtime probes: whether LWJGL 3's system classes
 * can be reached through this class's loader, and whether the calling thread has GL capabilities
 * set.
 */
package dev.anarchy.fspatches.patches.asm;

import net.minecraft.launchwrapper.IClassTransformer;

import org.lwjgl.opengl.GL;

public abstract class BasePatch implements IClassTransformer {

    // LWJGL 3 ships org.lwjgl.system, which the stock game's LWJGL 2 lacks
    protected static boolean lwjgl3ifyRuntime() {
        return BasePatch.class.getClassLoader().getResource("org/lwjgl/system/MemoryUtil.class") != null;
    }

    protected static boolean glContextPresent() {
        try {
            GL.getCapabilities();
            return true;
        } catch (final IllegalStateException e) {
            return false;
        }
    }
}
