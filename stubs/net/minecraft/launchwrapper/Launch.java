// Stand-in for LaunchWrapper's Launch: registers the transformers of each FMLCorePlugin on the class path, then starts the game.
package net.minecraft.launchwrapper;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.Manifest;

public class Launch {

    public static void main(final String[] args) throws Exception {
        Class.forName(args[0], true, createClassLoader()).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * LaunchWrapper has no such method, and there FML rather than Launch reads FMLCorePlugin
     * manifests; here any class-path manifest that names one registers that plugin's transformers.
     */
    public static LaunchClassLoader createClassLoader() throws Exception {
        final LaunchClassLoader loader = new LaunchClassLoader(Launch.class.getClassLoader());
        final Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                final String plugin = new Manifest(in).getMainAttributes().getValue("FMLCorePlugin");
                if (plugin == null) {
                    continue;
                }
                for (final String transformer : ((IFMLLoadingPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance()).getASMTransformerClass()) {
                    loader.registerTransformer(transformer);
                }
            }
        }
        return loader;
    }
}
