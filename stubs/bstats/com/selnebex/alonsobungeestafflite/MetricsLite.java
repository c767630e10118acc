package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Stand-in for the bStats MetricsLite class that plugins carry in their own package. bStats is an
 * analytics service, so this one collects and sends nothing.
 */
public class MetricsLite {
    Plugin plugin;

    public MetricsLite(Plugin plugin) {
        this.plugin = plugin;
    }
}
