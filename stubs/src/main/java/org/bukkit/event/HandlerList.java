// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.event;

// Each event class keeps one, as in Bukkit; the stand-in's PluginManager holds the registrations.
public class HandlerList {
}
