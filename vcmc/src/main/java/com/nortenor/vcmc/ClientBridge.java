package com.nortenor.vcmc;

/** Reports at start-up which kinds of clients this server can serve besides the VCMC app. */
final class ClientBridge {

    private ClientBridge() {}

    /**
     * Only logs; the result reflects isGeyserAvailable at the moment this runs.
     */
    static void init(VCMCPlugin plugin) {
        plugin.getLogger().info("[VCMC] Bedrock clients (Floodgate): "
            + (plugin.isGeyserAvailable() ? "forms enabled" : "not detected"));
    }
}
