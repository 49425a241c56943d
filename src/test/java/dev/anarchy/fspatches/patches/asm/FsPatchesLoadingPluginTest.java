/*
 * Builds the launch class loader the way the launcher does, which registers this plugin's
 * transformers from the class-path manifest, and loads the game and mod classes through it so that
 * they arrive transformed. It checks the transformers' order and calls the transformed
 * WorldGuardUtils and PlayerHandler methods reflectively with a null world and null flags, where
 * the untransformed bodies would end in NoClassDefFoundError. It also checks that each transformer
 * returns a class unchanged when only its simple name matches.
 */
package dev.anarchy.fspatches.patches.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassReader;

public class FsPatchesLoadingPluginTest {

    private static final String WORLD_GUARD_UTILS = "fr.paladium.palaforgeutils.lib.bukkit.WorldGuardUtils";
    private static final String PLAYER_HANDLER = "fr.paladium.palamod.modules.paladium.common.events.PlayerHandler";
    private static final String FLAGS = "com.sk89q.worldguard.protection.flags.";

    private LaunchClassLoader loader;
    private List<IClassTransformer> transformers;
    private Class<?> world;

    @Before
    public void launch() throws Exception {
        // A new loader per test, with new transformer instances, so every class below is defined
        // afresh.
        loader = Launch.createClassLoader();
        transformers = loader.getTransformers();
        // World has to come from this loader, because a World from the test's own loader is a
        // different class and getMethod would not match the transformed classes' parameters.
        world = loader.loadClass("net.minecraft.world.World");
    }

    @Test
    public void pluginRegistersThePatchesInTheGameLoader() {
        assertEquals(3, transformers.size());
        assertEquals("WorldGuardDoNotCheckFlags", transformers.get(0).getClass().getSimpleName());
        assertEquals("PalaModDoNotTouchWorldGuardFlags", transformers.get(1).getClass().getSimpleName());
        assertEquals("ZephyrGlFinalizeSafePatch", transformers.get(2).getClass().getSimpleName());
        // The launch loader defines the transformer classes itself, because registerTransformer
        // loads them through it.
        assertSame(loader, transformers.get(2).getClass().getClassLoader());
    }

    @Test
    public void worldGuardUtilsAnswersDefaultsWithoutAskingWorldGuard() throws Exception {
        final Class<?> utils = loader.loadClass(WORLD_GUARD_UTILS);
        final Class<?> d = double.class;
        final Class<?> setFlag = loader.loadClass(FLAGS + "SetFlag");
        final Method checkState = utils.getMethod("checkFlag", world, d, d, d, loader.loadClass(FLAGS + "StateFlag"), boolean.class);

        // With a null flag, the boolean overload returns exactly its default argument.
        assertEquals(true, checkState.invoke(null, null, 0, 0, 0, null, true));
        assertEquals(false, checkState.invoke(null, null, 0, 0, 0, null, false));
        assertEquals(true, utils.getMethod("checkFlag", world, d, d, d, setFlag, Object.class).invoke(null, null, 0, 0, 0, null, "x"));
        assertNull(utils.getMethod("getStates", world, d, d, d, setFlag).invoke(null, null, 0, 0, 0, null));

        final byte[] bytes = new ClassReader(WORLD_GUARD_UTILS).b;
        // Getting the very same array back shows that the transformer matches on the full class
        // name and leaves other classes alone.
        assertSame(bytes, transformers.get(0).transform("a.WorldGuardUtils", "a.WorldGuardUtils", bytes));
    }

    @Test
    public void playerHandlerNoLongerReadsDefaultFlag() throws Exception {
        final Class<?> handler = loader.loadClass(PLAYER_HANDLER);
        final Class<?> d = double.class;
        // A result of true means DefaultFlag.PVP is no longer read, since reading it runs an
        // initialiser that throws.
        assertEquals(true, handler.getMethod("onPlayerAttack", world, d, d, d).invoke(handler.newInstance(), null, 0, 0, 0));

        final byte[] bytes = new ClassReader(PLAYER_HANDLER).b;
        assertSame(bytes, transformers.get(1).transform("a.PlayerHandler", "a.PlayerHandler", bytes));
    }
}
