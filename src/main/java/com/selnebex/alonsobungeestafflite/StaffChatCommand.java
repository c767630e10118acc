/*
 * Handles the staff chat command for players. Console senders, players on disabled servers and
 * players without the configured permission are turned away first. With no arguments the player's
 * entry in the shared plugin.autochatenabled collection is toggled; otherwise the arguments are
 * joined and passed to sendChatMessage. That method fills the configured format and sends it to
 * each member of plugin.staffList who is not on a disabled server, and it is public, so it can be
 * called with any text.
 */
package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffChatCommand extends Command {    
   
    Main plugin;
    String permission;
    
    public StaffChatCommand(Main instance, String name, String permission) {
        super(name);
        plugin = instance;
        this.permission = permission;
    }
    
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            plugin.console.sendMessage(ConsoleType.ERROR, "Console cannot execute this command!");
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        
        if (plugin.isOnDisabledServerMessage(p)) {
            return;
        }
        
        if (!p.hasPermission(permission)) {
            p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.No-permission")));
            return;	
        }
        
        if (args.length == 0) {
        	toggleStaffChatAuto(p);
        } else {
        	// Each argument gets a leading space, so the joined text starts with one; args
        	// {"hi","all"} give " hi all".
        	StringBuilder stringBuilder = new StringBuilder();
        	for (int i = 0; i < args.length; i++) {
        		stringBuilder.append(" ").append(args[i]);
        	}
        	sendChatMessage(p, stringBuilder.toString());
        }
    }
    
    private void toggleStaffChatAuto(ProxiedPlayer p) {
        // Membership here flips the player's auto staff chat state; the matching message is sent
        // just before the change.
        if (plugin.autochatenabled.contains(p)) {
        	p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Staff-chat.Toggle-off")));
            plugin.autochatenabled.remove(p);
        } else {
        	p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Staff-chat.Toggle-on")));
            plugin.autochatenabled.add(p);
        }	
    }
    
    public void sendChatMessage(ProxiedPlayer p, String message) {
    		// Placeholders are replaced before colour translation, so '&' codes inside the
    		// player's own message also become colours.
    		String format = colorize(plugin.FileConfiguration.getString("Messages.Staff-chat.Format").replace("{PLAYER}", p.getName()).replace("{SERVER}", p.getServer().getInfo().getName()).replace("{MESSAGE}",message));
    	    for (ProxiedPlayer staff : plugin.staffList) {
                // Staff on disabled servers are skipped without notice, and the sender gets a copy
                // only if listed in staffList.
                if (!plugin.isOnDisabledServer(staff)) {
                	staff.sendMessage(format);
                }
            }
    }
    
    /**
     * Turns '&'-prefixed codes into Minecraft section-sign colour codes.
     */
    private String colorize(String str) {
        return ChatColor.translateAlternateColorCodes('&', str);
    }
}
