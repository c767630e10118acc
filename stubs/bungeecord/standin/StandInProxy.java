/*
 * Turns typed lines into activity for the loaded plugin: join, switch, chat and quit fire their
 * events through the PluginManager. A chat line starting with a slash that no ChatEvent listener
 * cancels goes to dispatchCommand, and any other line goes there as a console command. Players,
 * servers, connections and the console are dynamic proxies of one Member handler, whose
 * sendMessage prints to the given stream with a [name] prefix for everyone but the console.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Stand-in for the BungeeCord proxy, which no registry serves. It loads the plugin jars in its
 * plugins folder through the API's real PluginManager, and plays players and the console from
 * typed lines:
 *   join <player> <server> [permission ...]   switch <player> <server>   chat <player> <text>
 *   quit <player>   release <resource> <version>   end
 * Any other line is a console command. Members that neither the plugin nor the PluginManager call
 * throw UnsupportedOperationException.
 */
public class StandInProxy extends ProxyServer {
    final File pluginsFolder;
    final PrintStream out;
    final Logger logger = Logger.getLogger("StandInProxy");
    final StandInScheduler scheduler = new StandInScheduler();
    final Map<String, ProxiedPlayer> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    final CommandSender console = new Member("CONSOLE", null, null).as(CommandSender.class);
    final PluginManager pluginManager;
    final UpdateEndpoint updateEndpoint;

    public StandInProxy(File pluginsFolder, PrintStream out) throws Exception {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        // Only the first proxy built in a JVM becomes ProxyServer's instance, since BungeeCord's
        // setInstance rejects a second one, so getInstance keeps returning the first.
        if (getInstance() == null) {
            setInstance(this);
        }
        pluginManager = new PluginManager(this);
        updateEndpoint = new UpdateEndpoint();
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File(args[0]), System.out);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.equals("end")) {
            try {
                proxy.type(line);
            } catch (RuntimeException e) {
                proxy.out.println("Cannot do that: " + e);
            }
        }
        proxy.stop();
    }

    public void start() {
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public void type(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            // No PostLoginEvent is fired here, unlike BungeeCord, which fires one on login before
            // the first server connection.
            case "join":
                Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(3, words.length));
                players.put(words[1], new Member(words[1], permissions, null).as(ProxiedPlayer.class));
                connect(getPlayer(words[1]), words[2]);
                break;
            case "switch":
                connect(getPlayer(words[1]), words[2]);
                break;
            case "chat":
                chat(getPlayer(words[1]), line.split(" ", 3)[2]);
                break;
            case "quit":
                pluginManager.callEvent(new PlayerDisconnectEvent(getPlayer(words[1])));
                players.remove(words[1]);
                break;
            case "release":
                updateEndpoint.release(words[1], words[2]);
                break;
            default:
                if (!pluginManager.dispatchCommand(console, line)) {
                    out.println("Unknown command: " + line);
                }
        }
    }

    void connect(ProxiedPlayer player, String server) {
        // Only ServerConnectedEvent fires; BungeeCord also fires ServerConnectEvent before
        // connecting and ServerSwitchEvent afterwards.
        Server connection = new Member(server, null, getServerInfo(server)).as(Server.class);
        ((Member) Proxy.getInvocationHandler(player)).server = connection;
        pluginManager.callEvent(new ServerConnectedEvent(player, connection));
    }

    void chat(ProxiedPlayer player, String message) {
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), message));
        if (event.isCancelled()) {
            return;
        }
        if (message.startsWith("/") && pluginManager.dispatchCommand(player, message.substring(1))) {
            return;
        }
        // Not taken by the proxy: the line reaches the player's backend server.
        out.println("(" + player.getServer().getInfo().getName() + ") <" + player.getName() + "> " + message);
    }

    /**
     * Disables each plugin, as the proxy does when it stops.
     */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.shutdown();
        updateEndpoint.stop();
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "1.21-R0.4";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key and ignores args, whereas BungeeCord looks the key up in its message
        // bundle and formats the args into it.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        // Any name gets a server on first lookup, whereas BungeeCord returns null for a name its
        // config does not list.
        return servers.computeIfAbsent(name, server -> new Member(server, null, null).as(ServerInfo.class));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void broadcast(String message) {
        for (ProxiedPlayer player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, whereas BungeeCord takes this list from its config.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return new Member("config", null, null).as(ProxyConfig.class);
    }

    /**
     * A player, a server connection, a server, the console or the proxy config: only the members
     * that the plugin and the API call.
     */
    class Member implements InvocationHandler {
        final String name;
        // Null for the console, which holds every permission.
        final Set<String> permissions;
        // A player's server connection, or a connection's server.
        Object server;

        Member(String name, Set<String> permissions, Object server) {
            this.name = name;
            this.permissions = permissions;
            this.server = server;
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "sendMessage":
                    if (args[0] instanceof String) {
                        out.println((permissions == null ? "" : "[" + name + "] ") + args[0]);
                        return null;
                    }
                    break;
                case "getServer":
                case "getInfo":
                    return server;
                case "isLogCommands":
                    return false;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
