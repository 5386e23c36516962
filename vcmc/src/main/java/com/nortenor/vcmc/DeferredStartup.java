package com.nortenor.vcmc;

/** The asynchronous end of onEnable: public address, resource-pack server, then the heartbeat. */
class DeferredStartup implements Runnable {
    final VCMCPlugin plugin;
    final String roomId;

    DeferredStartup(VCMCPlugin plugin, String roomId) {
        this.plugin = plugin;
        this.roomId = roomId;
    }

    /**
     * This runs off the server thread. The task scheduled below brings the heartbeat start back
     * onto it.
     */
    public void run() {
        String ip = plugin.detectPublicIp();
        if (ip == null) {
            // Falling back to localhost lets the pack server still start.
            ip = "localhost";
            plugin.getLogger().warning("[VCMC] Could not detect the public IP; the resource pack URL uses " + ip + " unless rp-host is set.");
        }
        ResourcePackServer rp = new ResourcePackServer(plugin);
        rp.start(ip);
        plugin.rpManager = rp;
        if (!plugin.isEnabled()) { rp.stop(); return; } // disabled while this ran: onDisable missed the pack server
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            public void run() {
                plugin.startCoordTask(roomId);
            }
        });
    }
}
