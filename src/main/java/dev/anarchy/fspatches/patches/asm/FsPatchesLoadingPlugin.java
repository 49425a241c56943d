/*
 * Names the three bytecode transformers that the launcher should register, in the order in which
 * they then run over each class it loads. It supplies nothing else a loading plugin may offer: no
 * mod container, setup class or access transformer, and it ignores injected data.
 */
package dev.anarchy.fspatches.patches.asm;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

public class FsPatchesLoadingPlugin implements IFMLLoadingPlugin {

    @Override
    public String[] getASMTransformerClass() {
        return new String[] {
            "dev.anarchy.fspatches.patches.asm.patches.WorldGuardDoNotCheckFlags",
            "dev.anarchy.fspatches.patches.asm.patches.PalaModDoNotTouchWorldGuardFlags",
            "dev.anarchy.fspatches.patches.asm.patches.ZephyrGlFinalizeSafePatch"
        };
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
