// Stand-in for PalaMod's PlayerHandler, one of the classes that PalaModDoNotTouchWorldGuardFlags rewrites.
package fr.paladium.palamod.modules.paladium.common.events;

import com.sk89q.worldguard.protection.flags.DefaultFlag;

import fr.paladium.palaforgeutils.lib.bukkit.WorldGuardUtils;

import net.minecraft.world.World;

public class PlayerHandler {

    public boolean onPlayerAttack(final World world, final double x, final double y, final double z) {
        return WorldGuardUtils.checkFlag(world, x, y, z, DefaultFlag.PVP, true);
    }
}
