/*
 * Writes plugin log lines to the proxy console, colouring each by ConsoleType: yellow for INFO,
 * green for GOOD, red for ERROR and light purple for DEBUG, each with the bracketed plugin tag,
 * while DEBUGFREE is light purple without the tag so the startup banner's art lines up.
 */
package com.selnebex.alonsobungeestafflite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;

public class ConsoleSender {
    Main plugin;
    CommandSender consoleSender;

    public ConsoleSender(Main instance) {
        plugin = instance;
        consoleSender = plugin.getProxy().getConsole();
    }

    public void sendMessage(ConsoleType type,String message) {
        switch (type) {
            case INFO:
                consoleSender.sendMessage(ChatColor.YELLOW+"[AlonsoBungeeStaffLite] "+message);
                break;
            case GOOD:
                consoleSender.sendMessage(ChatColor.GREEN+"[AlonsoBungeeStaffLite] "+message);
                break;
            case ERROR:
                consoleSender.sendMessage(ChatColor.RED+"[AlonsoBungeeStaffLite] "+message);
                break;
            case DEBUG:
                consoleSender.sendMessage(ChatColor.LIGHT_PURPLE+"[AlonsoBungeeStaffLite] "+message);
                break;
            case DEBUGFREE:
                consoleSender.sendMessage(ChatColor.LIGHT_PURPLE+message);
                break;
        }
    }
}
