/*
 * Puts a player on or off duty and announces the change proxy-wide after the usual console,
 * disabled-server and permission checks. isOnService reads plugin.playerMap, the same map
 * StaffCommand lists. toggleService either records a rank key for the player or removes it, with a
 * broadcast built from that rank's RankManager.
 */
package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ToggleDutyCommand extends Command{
    
    Main plugin;
    String permission;
    
    public ToggleDutyCommand(Main instance, String name, String permission) {
        super(name);
        plugin = instance;
        this.permission = permission;
    }
    
    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if(!(commandSender instanceof ProxiedPlayer)){
            plugin.console.sendMessage(ConsoleType.ERROR, "Console cannot perform this command!");
            return;
        }
        
        ProxiedPlayer p = (ProxiedPlayer) commandSender;
        
        if (plugin.isOnDisabledServerMessage(p)) {
            return;
        }
        
        if (!p.hasPermission(permission)) {
            p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.No-permission")));
            return;	
        }
        
        toggleService(p);
    }
    
    private String colorize(String str) {
    	return ChatColor.translateAlternateColorCodes('&', str);
    }
    
    /**
     * True only when a non-null rank key is stored for the player.
     */
    public boolean isOnService(ProxiedPlayer p) {
    	if (plugin.playerMap.get(p) != null) {
    		return true;
    	}
    	return false;
    }
    
    public void toggleService(ProxiedPlayer p) {
    	if (!isOnService(p)) {
    		// Keys of rankManagerMap are permission nodes; the first one the player holds wins, in
    		// the map's own iteration order. The broadcast is sent before the player is recorded.
    		for (String permission : plugin.rankManagerMap.keySet()) {
    			if (p.hasPermission(permission)) {
    				RankManager rankManager = plugin.rankManagerMap.get(permission);
    				plugin.getProxy().broadcast(colorize(plugin.FileConfiguration.getString("Messages.Toggle-duty.On-service").replace("{PREFIX}", rankManager.getPrefix()).replace("{COLOR}", rankManager.getColor()).replace("{NAME}", p.getName())));
    				plugin.playerMap.put(p,permission);
    				return;
    			}
    		}
    		// Reached when no key matched, including when rankManagerMap is empty; the player
    		// stays off duty.
    		p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Toggle-duty.No-rank-found")));
    	} else {
    		RankManager rankManager = plugin.rankManagerMap.get(plugin.playerMap.get(p));
    		// Null when the recorded key is gone from rankManagerMap; the entry is then kept and
    		// nothing is broadcast, so the player stays on duty.
    		if (rankManager == null) {
    			plugin.console.sendMessage(ConsoleType.ERROR, "Illegal rank modifications! Please restart the server to fix this issue!");
    			return;
    		}
			plugin.getProxy().broadcast(colorize(plugin.FileConfiguration.getString("Messages.Toggle-duty.Out-of-service").replace("{PREFIX}", rankManager.getPrefix()).replace("{COLOR}", rankManager.getColor()).replace("{NAME}", p.getName())));
			// Removing the entry takes the player off the StaffCommand list.
			plugin.playerMap.remove(p);
    	}
    }
}
