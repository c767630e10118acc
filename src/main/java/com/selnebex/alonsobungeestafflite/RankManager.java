/*
 * Holds a rank's name, permission, prefix and colour exactly as passed to the constructor, and
 * exposes only the prefix and colour through getters.
 */
package com.selnebex.alonsobungeestafflite;

/**
 * One rank from the Ranks section of config.yml.
 */
public class RankManager {
    String name;
    String permission;
    String prefix;
    String color;

    public RankManager(String name, String permission, String prefix, String color) {
        this.name = name;
        this.permission = permission;
        this.prefix = prefix;
        this.color = color;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getColor() {
        return color;
    }
}
