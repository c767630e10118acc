/*
 * Private message command between players: the sender, who must not be on a disabled server and
 * must hold the configured permission, names an online target, and the remaining arguments form
 * the text. Both sides get a copy built from config templates with {PREFIX}, {COLOR}, {SENDER},
 * {TARGET}, {SERVER} and {MESSAGE} placeholders, where prefix and colour come from a rank
 * permission the sender holds.
 */
package com.selnebex.alonsobungeestafflite;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class MessageCommand extends Command {
    Main plugin;
    String name;
    String permission;

    public MessageCommand(Main instance,String name,String permission) {
        super(name);
        this.name = name;
        plugin = instance;
        this.permission = permission;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Console senders are refused, and the notice goes to the console log.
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
        // A target and at least one word are needed: a command with only a player name shows the
        // usage text, with {COMMAND} set to the registered name.
        if(args.length <= 1) {
            p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Message-command.Usage","&cUsage: /{COMMAND} [player] [message]").replace("{COMMAND}",name)));
        } else {
            ProxiedPlayer target = plugin.getProxy().getPlayer(args[0]);
            if(target == null) {
                p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Message-command.Player-not-found","&cPlayer {PLAYER} is not online!").replace("{PLAYER}",args[0])));
                return;
            }
            // Joins the words after the target with single spaces, e.g. args [Steve, hi, there]
            // gives "hi there".
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            String playerpermission = getPermission(p);
            String PREFIX = "";
            String COLOR = "";
            // Senders with no rank permission get an empty prefix and colour, so those
            // placeholders simply vanish.
            if(playerpermission != null) {
                RankManager rankManager = plugin.rankManagerMap.get(playerpermission);
                // The trailing space keeps the prefix from running into the coloured name.
                PREFIX = rankManager.getPrefix()+" ";
                COLOR = rankManager.getColor();
            }
            // On the sender's copy {SERVER} is the target's server, and on the receiver's copy it
            // is the sender's, so each side sees where the other player is.
            p.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Message-command.Formats.Sender","&c[STAFF] {PREFIX}{COLOR}{SENDER} &c-> &f{TARGET}&8(&7{SERVER}&8)&c: &7{MESSAGE}").replace("{PREFIX}",PREFIX).replace("{COLOR}",COLOR).replace("{SENDER}",p.getName()).replace("{TARGET}",target.getName()).replace("{SERVER}",target.getServer().getInfo().getName()).replace("{MESSAGE}",message)));
            target.sendMessage(colorize(plugin.FileConfiguration.getString("Messages.Message-command.Formats.Receiver","&c[STAFF] {PREFIX}{COLOR}{SENDER} &c-> &f{TARGET}: &c{MESSAGE}").replace("{PREFIX}",PREFIX).replace("{COLOR}",COLOR).replace("{SENDER}",p.getName()).replace("{TARGET}",target.getName()).replace("{SERVER}",p.getServer().getInfo().getName()).replace("{MESSAGE}",message)));
        }
    }

    private String colorize(String str) {
        return ChatColor.translateAlternateColorCodes('&',str);
    }
    private String getPermission(ProxiedPlayer player) {
        // Returns the key object itself, which the identity-keyed rankManagerMap needs for get to
        // match; when several ranks match, the map's iteration order picks the winner, not the
        // order in the config.
        for(String permissions : plugin.rankManagerMap.keySet()) {
            if(player.hasPermission(permissions)) {
                return permissions;
            }
        }
        return null;
    }
}
