/*
 * Keeps Main's shared player lists in step with proxy events and diverts ordinary chat from
 * players in auto-chat mode into the staff chat. It writes into Main's staffList and
 * autochatenabled, which reloadCommands replaces with fresh lists, and it checks players against
 * the permission held by Main's staffChatCommand.
 */
package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class BungeeEvents implements Listener {
    Main plugin;

    public BungeeEvents(Main instance) {
        plugin = instance;
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();
        // List.remove returns false for a player who was never added, so disconnects of non-staff
        // change nothing.
        plugin.staffList.remove(p);
        plugin.autochatenabled.remove(p);
        // Ends duty through the same toggle the command uses, so whatever toggleService does on
        // the way off also runs when the player quits.
        if(plugin.toggleDutyCommand.isOnService(p)) {
            plugin.toggleDutyCommand.toggleService(p);
        }
    }

    @EventHandler
    public void onPlayerConnectServer(ServerConnectedEvent e) {
        ProxiedPlayer p = e.getPlayer();
        // With lobby filtering on, a player is only added when the server just joined is one of
        // the configured lobbies; any other server leaves staffList untouched.
        if(plugin.lobbyserversenabled) {
            if(!plugin.lobbyservers.contains(e.getServer().getInfo())) {
                return;
            }
        }
        if(!p.hasPermission(plugin.staffChatCommand.permission)) {
            return;
        }
        // This event fires on every server switch, so the check stops the same player from being
        // listed twice.
        if(!plugin.staffList.contains(p)) {
            plugin.staffList.add(p);
        }
    }

    @EventHandler
    public void onPlayerChat(ChatEvent e) {
        // Quick exit for every chat line while nobody has auto-chat on.
        if(plugin.autochatenabled.isEmpty()) {
            return;
        }
        if(!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer)e.getSender();
        String message = e.getMessage();
        // Commands pass through untouched, so staff can still run them while auto-chat is on.
        if(message.startsWith("/")) {
            return;
        }
        if(!p.hasPermission(plugin.staffChatCommand.permission)) {
            return;
        }
        if(!plugin.autochatenabled.contains(p)) {
            return;
        }
        if(plugin.isOnDisabledServer(p)) {
            return;
        }
        // Cancelling keeps the line out of the backend server's chat; the text goes only to the
        // staff chat.
        e.setCancelled(true);
        plugin.staffChatCommand.sendChatMessage(p, message);
    }
}
