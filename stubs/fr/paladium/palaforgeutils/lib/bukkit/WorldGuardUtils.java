// Stand-in for PalaForgeUtils' WorldGuardUtils: its lookups fail, as on a client without WorldGuard.
package fr.paladium.palaforgeutils.lib.bukkit;

import com.sk89q.worldguard.protection.flags.SetFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.Set;

import net.minecraft.world.World;

public class WorldGuardUtils {

    public static boolean checkFlag(final World world, final double x, final double y, final double z, final StateFlag flag, final boolean def) {
        return getStates(world, x, y, z, null).contains(flag) || def;
    }

    public static boolean checkFlag(final World world, final double x, final double y, final double z, final SetFlag flag, final Object value) {
        return getStates(world, x, y, z, flag).contains(value);
    }

    public static Set<Object> getStates(final World world, final double x, final double y, final double z, final SetFlag flag) {
        throw new NoClassDefFoundError("com/sk89q/worldguard/bukkit/WorldGuardPlugin");
    }
}
