/*
 * Checks the finalizer transformer from end to end. Each test makes a game object with a hidden
 * window whose GL context is current on the test thread, finalizes FrameBuffer, ResourceData and
 * AsyncResourceLocation objects that release GL objects, and reads TextureUtil.RELEASED.
 * Finalizing without a context must defer the releases to the next frame, and finalizing on the
 * context thread must release them at once. Pending texture deletions are capped at 8192, and any
 * extra ones are dropped.
 */
package dev.anarchy.fspatches.patches.asm.patches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Before;
import org.junit.Test;

public class ZephyrGlFinalizeSafePatchTest {

    private LaunchClassLoader loader;
    private Object minecraft;
    private List<?> released;

    @Before
    public void startGame() throws Exception {
        loader = Launch.createClassLoader();
        minecraft = loader.loadClass("net.minecraft.client.Minecraft").newInstance();
        // This is read from the launch loader's TextureUtil, which each new loader defines afresh,
        // so every test starts with an empty list.
        released = (List<?>) loader.loadClass("net.minecraft.client.renderer.texture.TextureUtil").getField("RELEASED").get(null);
    }

    private Object[] zephyrObjects() throws Exception {
        final String zephyr = "fr.paladium.zephyrui.lib.";
        return new Object[] {
            loader.loadClass(zephyr + "resource.dto.ResourceData").newInstance(),
            loader.loadClass(zephyr + "opengl.framebuffer.FrameBuffer").newInstance(),
            loader.loadClass(zephyr + "resource.vanilla.AsyncResourceLocation").newInstance()
        };
    }

    /**
     * getMethod sees only public methods, and it works here because these classes declare finalize
     * public; returning Void lets this method serve as a Callable.
     */
    private static Void finalizeAll(final Object[] objects) throws Exception {
        for (final Object object : objects) {
            object.getClass().getMethod("finalize").invoke(object);
        }
        return null;
    }

    /**
     * A fresh executor thread has no GL context current; get() waits for the task and rethrows any
     * failure wrapped in an ExecutionException.
     */
    private static void onThreadWithoutContext(final Callable<?> task) throws Exception {
        Executors.newSingleThreadExecutor().submit(task).get();
    }

    private void runFrame() throws Exception {
        minecraft.getClass().getMethod("func_71411_J").invoke(minecraft);
    }

    @Test
    public void releasesFinalizedWithoutContextWaitForTheNextFrame() throws Exception {
        final Object[] objects = zephyrObjects();
        onThreadWithoutContext(() -> finalizeAll(objects));
        assertEquals(0, released.size());

        runFrame();
        // The releases are drained in finalize order; GL assigns the third entry's texture id, so
        // only its prefix is checked.
        assertEquals(Arrays.asList("ResourceData.clear", "FrameBuffer.delete"), released.subList(0, 2));
        assertTrue(((String) released.get(2)).startsWith("texture "));
    }

    @Test
    public void releasesFinalizedWithTheContextCurrentRunAtOnce() throws Exception {
        finalizeAll(zephyrObjects());
        assertEquals(3, released.size());
    }

    @Test
    public void releasesPastTheCapAreDroppedUntilTheNextDrain() throws Exception {
        // The method is taken from the launch loader's copy of the patch class, which has its own
        // static state, separate from the class this test links against.
        final Method defer = loader.loadClass(ZephyrGlFinalizeSafePatch.class.getName()).getMethod("deferTextureDelete", int.class);
        final Callable<?> deferOne = () -> defer.invoke(null, 1);
        onThreadWithoutContext(() -> {
            // Counting 0 through 8192 inclusive gives 8193 deferrals, one past the cap.
            for (int i = 0; i <= 8192; i++) {
                deferOne.call();
            }
            return null;
        });
        runFrame();
        assertEquals(8192, released.size());

        onThreadWithoutContext(deferOne);
        runFrame();
        // Only the new deferral ran; had the dropped one been kept, the total would be 8194.
        assertEquals(8193, released.size());
    }
}
