/*
 * Reads the audio-node config section into a fixed name and url pair and turns it into a JSON
 * object with "name" and "url" fields. load gives null while the feature is off and throws when
 * the name is empty or the url has none of the four accepted schemes.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** A Community Audio Node this server advertises to the relay (config section audio-node). */
final class AudioNode {

    private final String name;
    private final String url;

    private AudioNode(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /** Null when audio-node.enabled is off; IllegalArgumentException when the section is incomplete. */
    static AudioNode load(VCMCPlugin plugin) {
        if (!plugin.getConfig().getBoolean("audio-node.enabled", false)) return null;
        String name = plugin.getConfig().getString("audio-node.name", "").trim();
        String url = plugin.getConfig().getString("audio-node.url", "").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("audio-node.name is empty");
        if (!url.startsWith("http://") && !url.startsWith("https://")
                && !url.startsWith("ws://") && !url.startsWith("wss://"))
            throw new IllegalArgumentException("audio-node.url must start with http(s):// or ws(s)://");
        return new AudioNode(name, url);
    }

    String getDisplayName() { return name; }

    String getDisplayDetail() { return url; }

    JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("url", url);
        return json;
    }
}
