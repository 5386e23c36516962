// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
