// Stand-in for Forge 1.7.10's IFMLLoadingPlugin, which is served by no registry reachable here.
package cpw.mods.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {

    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();
}
