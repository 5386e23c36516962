// Stand-in for the Floodgate API (org.geysermc.floodgate:api): not served by any registry here.
// Only what VCMC calls; the stand-in floodgate plug-in (standin.floodgate) implements it.
package org.geysermc.floodgate.api;

import java.util.UUID;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public interface FloodgateApi {
    static FloodgateApi getInstance() {
        return Holder.instance;
    }

    boolean isFloodgatePlayer(UUID uuid);

    FloodgatePlayer getPlayer(UUID uuid);

    boolean sendForm(UUID uuid, Form form);

    /** Stand-in: set by the floodgate plug-in while it is enabled (Floodgate's InstanceHolder). */
    final class Holder {
        public static volatile FloodgateApi instance;

        private Holder() {
        }
    }
}
