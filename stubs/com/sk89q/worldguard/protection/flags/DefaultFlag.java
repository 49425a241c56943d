// Stand-in for WorldGuard's DefaultFlag: on a client without WorldGuard its static fields cannot be initialised.
package com.sk89q.worldguard.protection.flags;

public class DefaultFlag {

    /**
     * Unlike WorldGuard's DefaultFlag, this initialiser always throws, so every use of PVP fails.
     */
    public static final StateFlag PVP = missing();

    private static StateFlag missing() {
        throw new NoClassDefFoundError("com/sk89q/worldguard/bukkit/WorldGuardPlugin");
    }
}
