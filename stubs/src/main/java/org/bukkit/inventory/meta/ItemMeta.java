// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

// Paper's Adventure item meta.
public interface ItemMeta extends Cloneable {
    Component displayName();

    void displayName(Component displayName);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
