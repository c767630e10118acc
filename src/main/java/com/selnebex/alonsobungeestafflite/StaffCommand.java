/*
 * Shows a player the list of on-duty staff after the same console, disabled-server and permission
 * checks the other commands use. It prints the configured upper bar, then either a no-staff
 * message or one line per key of plugin.playerMap, then the lower bar. Each entry looks up the
 * rank key stored for that staff member in playerMap, then the RankManager for that key in
 * rankManagerMap, to fill the prefix and colour. ToggleDutyCommand writes the playerMap entries
 * this reads.
 */
package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffCommand extends Command {
    
    Main plugin;
    String permission;
    
    public StaffCommand(Main instance, String name, String permission) {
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
        
        p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Staff-command.Upper-bar")));
        
        if (plugin.playerMap.isEmpty()) {
        	p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Staff-command.No-staff-online")));
        } else {
        	// The raw format is fetched once; colour translation runs on each filled line, so '&'
        	// codes in prefixes and names are translated too.
        	String format = plugin.FileConfiguration.getString("Messages.Staff-command.Entry-format");
        	for (ProxiedPlayer staff : plugin.playerMap.keySet()) {
        		// Expects every rank key stored in playerMap to still be a key of rankManagerMap.
        		RankManager rankManager = plugin.rankManagerMap.get(plugin.playerMap.get(staff));
        		p.sendMessage(colorize(format.replace("{PREFIX}", rankManager.getPrefix()).replace("{COLOR}", rankManager.getColor()).replace("{NAME}", staff.getName()).replace("{SERVER}", staff.getServer().getInfo().getName())));
        	}
        }
        
        p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Staff-command.Lower-bar")));
    }
    
    private String colorize(String str) {
    	return ChatColor.translateAlternateColorCodes('&', str);
    }
    
}
