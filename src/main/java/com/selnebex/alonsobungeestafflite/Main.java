/*
 * Plugin entry point and holder of shared state for the staff tools: it loads config.yml and
 * updater.yml, builds and registers the commands and the event listener from the configured names
 * and permissions, and keeps the lists and maps those classes read and write. onEnable runs the
 * load steps in a fixed order, because reloadCommands needs the loaded configuration and
 * reloadServers needs lobbyserversenabled from reloadValues; ReloadCommand repeats the same steps
 * later. A scheduled task polls a remote version endpoint once a day and logs whether the
 * published version differs. Config keys missing from config.yml can be back-filled and saved at
 * startup.
 */
package com.selnebex.alonsobungeestafflite;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
    public ConsoleSender console;
    public ToggleDutyCommand toggleDutyCommand;
    public StaffCommand staffCommand;
    private File configfile;
    public BungeeEvents bungeeEvents;
    public StaffChatCommand staffChatCommand;
    public ReloadCommand reloadCommand;
    public Configuration FileConfiguration;
    /**
     * Rank data keyed by each rank's permission string; as an IdentityHashMap it matches only the
     * exact String instances from its own keySet, which is what MessageCommand.getPermission hands
     * back.
     */
    public Map<String,RankManager> rankManagerMap;
    public Map<ProxiedPlayer,String> playerMap;
    /**
     * Players with the staff-chat permission, added on server connect and removed on disconnect;
     * replaced with an empty list on every command reload.
     */
    public List<ProxiedPlayer> staffList;
    public List<ServerInfo> disabledservers;
    public List<ServerInfo> lobbyservers;
    /**
     * Players whose ordinary chat BungeeEvents.onPlayerChat redirects into the staff chat.
     */
    public List<ProxiedPlayer> autochatenabled;
    public boolean lobbyserversenabled;
    public Configuration UpdaterConfiguration;
    public MessageCommand messageCommand;
    public String resourceID;
    public MetricsLite metrics;
    /**
     * Counts update checks, successful or failed, so the up-to-date notice is logged only on every
     * third check.
     */
    public int updateCheckCount;
    /**
     * Set by addNewConfiguration when any default key was missing, so config.yml is written back
     * only when something changed.
     */
    boolean applynewchanges;

    public void onEnable() {

        // Created first, since every later step logs through it.
        console = new ConsoleSender(this);
        resourceID = "60854";
        // Must run before reloadCommands, which reads FileConfiguration.
        setupConfigFiles();
        reloadCommands();
        reloadValues();
        reloadRanks();
        reloadServers();
        startUpdate();
        sendText();
        metrics = new MetricsLite(this);
    }

    private void startUpdate() {
        // First check one minute after enable, then every 1440 minutes, which is 24 hours.
        getProxy().getScheduler().schedule(this, this::checkUpdate, 1, 1440, TimeUnit.MINUTES);
    }

    public void checkUpdate() {
        if(resourceID.isEmpty()) {
            return;
        }
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceID).openConnection();
            // The same 1250 ms limit applies to connecting and to reading, so a slow endpoint ends
            // quickly in the catch block.
            int timeout = 1250;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            String localPluginVersion = getDescription().getVersion();
            String spigotPluginVersion;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the first line of the response is read and taken as the published version
                // string.
                spigotPluginVersion = reader.readLine();
            } finally {
                connection.disconnect();
            }
            // Any difference, not just a higher number, counts as a new release, so a local build
            // ahead of the published one also prints the notice.
            if (!spigotPluginVersion.equals(localPluginVersion)) {
                console.sendMessage(ConsoleType.DEBUG, colorize("&fChecking for updates..."));
                console.sendMessage(ConsoleType.DEBUG, colorize("&aNew version available: " + spigotPluginVersion));
                console.sendMessage(ConsoleType.DEBUG, colorize("&aPlease download the latest version to get support!"));
                console.sendMessage(ConsoleType.DEBUG, colorize("&5Download: https://www.spigotmc.org/resources/" + resourceID + "/"));
            }else{
                // With the counter starting at 0, the notice shows on checks 0, 3, 6 and so on:
                // the first check after enable and then every third day.
                if(updateCheckCount % 3 == 0) {
                    console.sendMessage(ConsoleType.DEBUG, colorize("&fChecking for updates..."));
                    console.sendMessage(ConsoleType.DEBUG, ChatColor.YELLOW + "Plugin up-to-date! You have the latest version!");
                }
            }
            updateCheckCount++;
        } catch (Exception e) {
            console.sendMessage(ConsoleType.DEBUG, ChatColor.RED+"Failed to check for an update on SpigotMC.org!");
            e.printStackTrace();
            updateCheckCount++;
        }
    }

    public void reloadCommands() {
        // Drop the commands from a previous load, so renamed or disabled ones stop working
        getProxy().getPluginManager().unregisterCommands(this);
        // Commands are rebuilt from the config each time, so changed names or permissions take
        // effect on reload.
        toggleDutyCommand = new ToggleDutyCommand(this,FileConfiguration.getString("Commands.Toggle-command.Name"),FileConfiguration.getString("Commands.Toggle-command.Permission"));
        getProxy().getPluginManager().registerCommand(this,toggleDutyCommand);
        staffCommand = new StaffCommand(this,FileConfiguration.getString("Commands.Staff-command.Name"),FileConfiguration.getString("Commands.Staff-command.Permission"));
        getProxy().getPluginManager().registerCommand(this,staffCommand);
        // Staff chat and the message command count as enabled when their Enabled key is absent.
        if(FileConfiguration.getBoolean("Commands.Staff-chat.Enabled",true)) {
            staffChatCommand = new StaffChatCommand(this, FileConfiguration.getString("Commands.Staff-chat.Name"), FileConfiguration.getString("Commands.Staff-chat.Permission"));
            getProxy().getPluginManager().registerCommand(this,staffChatCommand);
        }
        if(FileConfiguration.getBoolean("Commands.Message-command.Enabled",true)) {
            // These defaults cover configs that lack the message-command keys.
            messageCommand = new MessageCommand(this, FileConfiguration.getString("Commands.Message-command.Name", "amsg"), FileConfiguration.getString("Commands.Message-command.Permission", "alonsobungeestafflite.message"));
            getProxy().getPluginManager().registerCommand(this, messageCommand);
        }
        reloadCommand = new ReloadCommand(this,FileConfiguration.getString("Commands.Reload-command.Name"),FileConfiguration.getString("Commands.Reload-command.Permission"));
        getProxy().getPluginManager().registerCommand(this,reloadCommand);
        // Drop the listener from a previous load so events are not handled twice
        if(bungeeEvents != null) {
            getProxy().getPluginManager().unregisterListener(bungeeEvents);
        }
        bungeeEvents = new BungeeEvents(this);
        getProxy().getPluginManager().registerListener(this,bungeeEvents);
        // The fresh collections drop every tracked staff member and auto-chat toggle; a player is
        // listed again only on their next server connect.
        playerMap = new IdentityHashMap<>();
        staffList = new ArrayList<>();
        autochatenabled = new ArrayList<>();
    }
    public void reloadValues() {
        // A missing key reads as false, which turns lobby filtering off.
        lobbyserversenabled = FileConfiguration.getBoolean("Lobby-servers-enabled");
    }

    private void setupRanks() {
        // Each key under Ranks becomes one RankManager, stored under that rank's Permission value
        // and holding its name, permission, prefix and colour.
        for(String rankname : FileConfiguration.getSection("Ranks").getKeys()) {
            rankManagerMap.put(FileConfiguration.getString("Ranks."+rankname+".Permission"),new RankManager(rankname,FileConfiguration.getString("Ranks."+rankname+".Permission"),FileConfiguration.getString("Ranks."+rankname+".Prefix"),FileConfiguration.getString("Ranks."+rankname+".Color")));
        }
    }

    public void reloadRanks() {
        // The whole map is replaced, so ranks deleted from config.yml do not survive a reload.
        rankManagerMap = new IdentityHashMap<>();
        setupRanks();
        console.sendMessage(ConsoleType.DEBUG, "Ranks have been reloaded!");
    }

    public void reloadServers() {
        // lobbyservers is rebuilt only while lobby filtering is on; BungeeEvents reads it only in
        // that case.
        if(lobbyserversenabled) {
            lobbyservers = new ArrayList<>();
            for (String servername : FileConfiguration.getStringList("Lobby-servers")) {
                // Names are resolved to ServerInfo once here, so the membership checks elsewhere
                // compare ServerInfo objects rather than names.
                lobbyservers.add(getProxy().getServerInfo(servername));
            }
            console.sendMessage(ConsoleType.DEBUG, "Lobby servers have been reloaded!");
        }
        disabledservers = new ArrayList<>();
        for(String servername : FileConfiguration.getStringList("Disabled-servers")) {
            disabledservers.add(getProxy().getServerInfo(servername));
        }
        console.sendMessage(ConsoleType.DEBUG, "Disabled servers have been reloaded!");
    }

    public void onDisable() {
        console.sendMessage(ConsoleType.GOOD,"Plugin has been disabled");
    }
    private void sendText() {
        console.sendMessage(ConsoleType.DEBUGFREE,"    _   _                  ___                        ___ _         __  __   _    _ _       ");
        console.sendMessage(ConsoleType.DEBUGFREE,"   /_\\ | |___ _ _  ___ ___| _ )_  _ _ _  __ _ ___ ___/ __| |_ __ _ / _|/ _| | |  (_) |_ ___ ");
        console.sendMessage(ConsoleType.DEBUGFREE,"  / _ \\| / _ \\ ' \\(_-</ _ \\ _ \\ || | ' \\/ _` / -_) -_)__ \\  _/ _` |  _|  _| | |__| |  _/ -_)");
        console.sendMessage(ConsoleType.DEBUGFREE," /_/ \\_\\_\\___/_||_/__/\\___/___/\\_,_|_||_\\__, \\___\\___|___/\\__\\__,_|_| |_|   |____|_|\\__\\___|");
        console.sendMessage(ConsoleType.DEBUGFREE,"                                        |___/                                               ");
        console.sendMessage(ConsoleType.DEBUGFREE,"");
        console.sendMessage(ConsoleType.DEBUGFREE,"     Running plugin "+getDescription().getName()+" v"+getDescription().getVersion());
        console.sendMessage(ConsoleType.DEBUGFREE,"     Server running "+getProxy().getName()+" version "+getProxy().getVersion());
        console.sendMessage(ConsoleType.DEBUGFREE,"     (Implementing API version "+getProxy().getVersion()+")");
        console.sendMessage(ConsoleType.DEBUGFREE,"");
    }

    private void setupConfigFiles() {
        // setupConfigFiles runs once, at enable, so this is where the counter and the change flag
        // start from zero.
        updateCheckCount = 0;
        applynewchanges=false;

        File folder = new File(getDataFolder(), "/");
        if (!folder.exists()) {
            boolean created = folder.mkdir();
            if (created) {
                console.sendMessage(ConsoleType.GOOD, "Creating datafolder!");
            }
        }
        File updatefile = new File(getDataFolder(), "updater.yml");
        // Bundled defaults are copied only when the file is absent, so a user's edited file is
        // never overwritten.
        if (!updatefile.exists()) {
            try (InputStream in = getResourceAsStream("updater.yml")) {
                Files.copy(in, updatefile.toPath());
                console.sendMessage(ConsoleType.GOOD, "Generating updater.yml");
            } catch (IOException e) {
                console.sendMessage(ConsoleType.ERROR, "Error generating updater.yml");
            }
        }
        try {
            UpdaterConfiguration  = ConfigurationProvider.getProvider(YamlConfiguration.class).load(updatefile);
        } catch (IOException e) {
            console.sendMessage(ConsoleType.ERROR,"Error loading updater.yml");
        }
        configfile = new File(getDataFolder(), "config.yml");
        if (!configfile.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, configfile.toPath());
                console.sendMessage(ConsoleType.GOOD,"Generating config.yml");
            } catch (IOException e) {
                console.sendMessage(ConsoleType.ERROR,"Error generating config.yml");
            }
        }
        reloadConfiguration();
        // When updater.yml allows it, keys missing from the loaded config are filled in and the
        // file is saved.
        if(UpdaterConfiguration.getBoolean("Auto-update.Configuration")) {
            addNewChanges();
        }
    }

    /**
     * Compares the player's current backend server against the configured disabled list.
     */
    public boolean isOnDisabledServer(ProxiedPlayer proxiedPlayer) {
        return disabledservers.contains(proxiedPlayer.getServer().getInfo());
    }

    /**
     * Same check as isOnDisabledServer, but it also sends the No-permission message, so a blocked
     * player gets a reply.
     */
    public boolean isOnDisabledServerMessage(ProxiedPlayer proxiedPlayer) {
        if(disabledservers.contains(proxiedPlayer.getServer().getInfo())) {
            proxiedPlayer.sendMessage(colorize(FileConfiguration.getString("Messages.No-permission")));
            return true;
        }
        return false;
    }

    private String colorize(String string) {
        return ChatColor.translateAlternateColorCodes('&',string);
    }

    public void reloadConfiguration() {
        try {
            FileConfiguration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configfile);
        } catch (IOException e) {
            console.sendMessage(ConsoleType.ERROR,"Error loading config.yml");
        }
    }
    private void addNewChanges() {
        // Each default is written only when its path is absent, so existing values are kept.
        addNewConfiguration(FileConfiguration,"Commands.Staff-chat.Enabled",true);
        addNewConfiguration(FileConfiguration,"Commands.Message-command.Name","amsg");
        addNewConfiguration(FileConfiguration,"Commands.Message-command.Enabled",true);
        addNewConfiguration(FileConfiguration,"Commands.Message-command.Permission","alonsobungeestafflite.message");
        addNewConfiguration(FileConfiguration,"Messages.Message-command.Usage","&cUsage: /{COMMAND} [player] [message]");
        addNewConfiguration(FileConfiguration,"Messages.Message-command.Player-not-found","&cPlayer {PLAYER} is not online!");
        addNewConfiguration(FileConfiguration,"Messages.Message-command.Formats.Sender","&c[STAFF] {PREFIX}{COLOR}{SENDER} &c-> &f{TARGET}&8(&7{SERVER}&8)&c: &7{MESSAGE}");
        addNewConfiguration(FileConfiguration,"Messages.Message-command.Formats.Receiver","&c[STAFF] {PREFIX}{COLOR}{SENDER} &c-> &f{TARGET}: &c{MESSAGE}");
        //Save if there are new changes
        if(applynewchanges) {
            saveConfiguration();
        }
    }
    private void saveConfiguration() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class ).save( FileConfiguration, configfile);
        } catch (IOException e) {
            console.sendMessage(ConsoleType.ERROR,"Error saving config.yml");
        }
    }
    private void addNewConfiguration(Configuration configuration,String path,Object object) {
        // A path that already holds any value, even one differing from the default, is left alone;
        // only absent paths are set, and they mark the config for saving.
        if(!configuration.contains(path)) {
            applynewchanges=true;
            configuration.set(path, object);
        }
    }
}
