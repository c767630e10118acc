/*
 * In-game command that reloads config.yml and rebuilds the plugin's commands, settings, server
 * lists and ranks, for players who hold the configured permission and are not on a disabled
 * server.
 */
package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReloadCommand extends Command {
    Main plugin;
    String permission;

    public ReloadCommand(Main instance,String name,String permission) {
        super(name);
        plugin = instance;
        this.permission = permission;
    }

    public void execute(CommandSender sender, String[] args) {
        if(!(sender instanceof ProxiedPlayer)) {
            plugin.console.sendMessage(ConsoleType.ERROR,"Console cannot execute this command!");
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer)sender;
        if(plugin.isOnDisabledServerMessage(p)) {
            return;
        }
        if(!p.hasPermission(permission)) {
            p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.No-permission")));
            return;
        }
        // The configuration must load first because every later step reads it, and reloadValues
        // must come before reloadServers, which checks lobbyserversenabled.
        plugin.reloadConfiguration();
        // This also re-registers this command and clears staffList and every auto-chat toggle.
        plugin.reloadCommands();
        plugin.reloadValues();
        plugin.reloadServers();
        plugin.reloadRanks();
        // The reply is read from the config just loaded, so an edited reply text shows at once.
        p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Reload-command.Reloaded")));
    }
    private String colorize(String string) {
        return ChatColor.translateAlternateColorCodes('&',string);
    }
}
