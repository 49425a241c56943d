// Stand-in for LaunchWrapper's IClassTransformer, which is served by no registry reachable here.
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] basicClass);
}
