// Stand-in for WorldGuard's SetFlag, which the client does not ship.
package com.sk89q.worldguard.protection.flags;

/**
 * Empty and non-generic, unlike WorldGuard's generic SetFlag.
 */
public class SetFlag {
}
