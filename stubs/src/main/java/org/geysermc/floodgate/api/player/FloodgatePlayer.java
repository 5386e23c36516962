// Stand-in for the Floodgate API (org.geysermc.floodgate:api): not served by any registry here.
// Only what VCMC calls; the stand-in floodgate plug-in (standin.floodgate) implements it.
package org.geysermc.floodgate.api.player;

public interface FloodgatePlayer {
    /** The Bedrock client's language, e.g. "en_US". */
    String getLanguageCode();
}
