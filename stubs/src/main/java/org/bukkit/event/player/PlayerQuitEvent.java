// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public PlayerQuitEvent(Player who) {
        super(who);
    }

    @Override public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
