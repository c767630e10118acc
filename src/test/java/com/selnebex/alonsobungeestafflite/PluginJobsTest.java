/*
 * Copies the jar named by the plugin.jar system property into a temporary plugins folder, starts a
 * StandInProxy on it, and drives the proxy with typed lines whose printed output is captured in
 * one shared buffer. Each test calls start first, or calls writeConfig before start to seed
 * config.yml from an edited copy of the jar's defaults. The tests then use type or runUpdateCheck,
 * which empty the buffer first so each assertion sees only the output of its own lines. A player's
 * output line begins with the player's name in brackets, and a console line has no prefix. Chat
 * that reaches a backend server prints as (server) <player> text, and the proxy is stopped after
 * each test unless the test stopped it itself.
 */
package com.selnebex.alonsobungeestafflite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import standin.StandInProxy;

/**
 * Each job of the plugin, through the stand-in proxy loading the built jar as a proxy does.
 */
class PluginJobsTest {
    /**
     * new File throws NullPointerException when the property is unset, so the whole class then
     * fails to initialise.
     */
    static final File JAR = new File(System.getProperty("plugin.jar"));
    /**
     * Begins with a space so it can be appended straight after "join <name> <server>"; its
     * rank.admin permission is what gives the §4[Admin] prefix in the expected lines.
     */
    static final String STAFF = " alonsobungeestafflite.toggle alonsobungeestafflite.staff alonsobungeestafflite.staffchat"
            + " alonsobungeestafflite.message alonsobungeestafflite.reload alonsobungeestafflite.rank.admin";
    /**
     * The jar's default Messages.No-permission text with its & colour codes already turned into §,
     * as reloadAppliesChangedConfig shows with &cNope!.
     */
    static final String NO_PERMISSION = "§cYou do not have permission to do that!\n";
    static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);

    @TempDir
    Path dir;
    /**
     * Written by the proxy's autoflushing UTF-8 PrintStream; start does not clear it, so the
     * enable banner stays readable until the first helper resets it.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInProxy proxy;

    /**
     * Must come after any writeConfig, because the plugin reads config.yml while the proxy enables
     * it; each test gets a fresh temp dir, so no data folder carries over.
     */
    void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(JAR.toPath(), dir.resolve("plugins/plugin.jar"));
        proxy = new StandInProxy(dir.resolve("plugins").toFile(), new PrintStream(output, true, "UTF-8"));
        proxy.start();
    }

    /**
     * Runs the lines in order on this thread and returns everything they printed as one string, so
     * five console commands give five refusals in a single result.
     */
    String type(String... lines) {
        output.reset();
        for (String line : lines) {
            proxy.type(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs every scheduled task once on the test thread instead of waiting for its real delay, so
     * the update check has finished before the buffer is read.
     */
    String runUpdateCheck() {
        output.reset();
        proxy.getScheduler().runNow();
        return output.toString(StandardCharsets.UTF_8);
    }

    File data(String name) {
        return dir.resolve("plugins/AlonsoBungeeStaffLite/" + name).toFile();
    }

    /**
     * Reads the defaults bundled in the jar, so a test can edit them and pass the result to
     * writeConfig.
     */
    Configuration jarConfig() throws Exception {
        try (JarFile jar = new JarFile(JAR); InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
            return YAML.load(in);
        }
    }

    /**
     * The data folder is created first because the plugin has not run yet, and YAML.save writes
     * through a file writer that fails on a missing parent folder.
     */
    void writeConfig(Configuration config) throws Exception {
        data("").mkdirs();
        YAML.save(config, data("config.yml"));
    }

    @AfterEach
    void stop() {
        // The null check covers disableSaysSo, which stops the proxy itself; a second stop would
        // call onDisable again.
        if (proxy != null) {
            proxy.stop();
        }
    }

    @Test
    void enableWritesConfigFilesRegistersCommandsAndShowsBanner() throws Exception {
        start();
        String enable = output.toString(StandardCharsets.UTF_8);
        assertTrue(enable.contains("Running plugin AlonsoBungeeStaffLite v1.0.0"));
        assertTrue(enable.contains("Server running StandInProxy version 1.21-R0.4"));
        assertTrue(data("updater.yml").isFile());
        // A complete config.yml stays as the jar has it.
        try (JarFile jar = new JarFile(JAR); InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(data("config.yml").toPath()));
        }
        String console = type("staffduty", "stafflist", "sc", "amsg", "abslreload");
        // Splitting on the phrase gives one more piece than it has occurrences: five refusals give
        // six pieces, so 6 - 1 = 5.
        assertEquals(5, console.split("Console cannot").length - 1, console);
    }

    @Test
    void enableAddsMissingMessageCommandKeysAndKeepsValues() throws Exception {
        Configuration old = jarConfig();
        // Setting a key to null removes it, so the plugin sees both Message-command sections as
        // missing while the renamed staff command stays set.
        old.set("Commands.Message-command", null);
        old.set("Messages.Message-command", null);
        old.set("Commands.Staff-command.Name", "staff");
        writeConfig(old);
        start();
        Configuration saved = YAML.load(data("config.yml"));
        assertEquals("amsg", saved.getString("Commands.Message-command.Name"));
        assertTrue(saved.getBoolean("Commands.Message-command.Enabled"));
        assertEquals("&cPlayer {PLAYER} is not online!", saved.getString("Messages.Message-command.Player-not-found"));
        assertEquals("staff", saved.getString("Commands.Staff-command.Name"));
    }

    @Test
    void toggleDutyBroadcastsWithRankAndNeedsARank() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Bob lobby alonsobungeestafflite.toggle alonsobungeestafflite.staff");
        // contains is used because the broadcast reaches Alice as well as Bob; her second
        // /staffduty flips her back off duty.
        assertTrue(type("chat Alice /staffduty").contains("[Bob] §4[Admin] §cAlice §ais now on duty!\n"));
        assertTrue(type("chat Alice /staffduty").contains("[Bob] §4[Admin] §cAlice §cis now off duty!\n"));
        // Bob holds toggle and staff but no rank permission, so he is refused and the list stays
        // empty.
        assertEquals("[Bob] §cYou have no staff rank!\n", type("chat Bob /staffduty"));
        assertTrue(type("chat Bob /stafflist").contains("No staff is on duty."));
    }

    @Test
    void staffListShowsOnDutyStaffBetweenBars() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Mia survival alonsobungeestafflite.toggle alonsobungeestafflite.rank.moderator");
        // The output splits into three lines, and the middle one is either the empty notice or the
        // single on-duty entry.
        String[] empty = type("chat Alice /stafflist").split("\n");
        assertEquals(3, empty.length);
        assertTrue(empty[0].contains("Staff on duty"));
        assertEquals("[Alice] §7No staff is on duty.", empty[1]);
        type("chat Mia /staffduty");
        String[] listed = type("chat Alice /stafflist").split("\n");
        assertEquals(3, listed.length);
        // Mia's rank.moderator gives §2[Mod], and her current server follows the dash.
        assertEquals("[Alice] §2[Mod] §aMia §7- §fsurvival", listed[1]);
    }

    @Test
    void staffChatReachesTrackedStaffOffDisabledServers() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Carol minigames alonsobungeestafflite.staffchat", "join Bob lobby");
        // Only Alice's line is printed: Carol sits on minigames, which the jar's defaults refuse,
        // and Bob lacks staffchat. The arguments keep their leading space, so "/sc hello team"
        // gives "§f hello team".
        assertEquals("[Alice] §b[Staff] §7(lobby) §fAlice§7: §f hello team\n", type("chat Alice /sc hello team"));
        assertEquals("[Bob] " + NO_PERMISSION, type("chat Bob /sc hi"));
    }

    @Test
    void automaticStaffChatTakesPlainChatUntilToggledOff() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Dan lobby alonsobungeestafflite.staffchat");
        // /sc with no words toggles automatic staff chat instead of sending an empty message.
        assertEquals("[Alice] §aYour chat now goes to staff chat.\n", type("chat Alice /sc"));
        // Plain chat now goes without the leading space to every player who gets staff chat, and
        // the proxy's ChatEvent is cancelled so nothing reaches lobby.
        assertEquals("[Alice] §b[Staff] §7(lobby) §fAlice§7: §fhello\n[Dan] §b[Staff] §7(lobby) §fAlice§7: §fhello\n",
                type("chat Alice hello"));
        // Turning automatic staff chat on does not put Alice on duty.
        assertTrue(type("chat Alice /stafflist").contains("No staff is on duty."));
        assertEquals("[Alice] §cYour chat goes to your server again.\n", type("chat Alice /sc"));
        assertEquals("(lobby) <Alice> hello\n", type("chat Alice hello"));
    }

    @Test
    void lobbyServersDecideWhoIsTracked() throws Exception {
        Configuration config = jarConfig();
        config.set("Lobby-servers-enabled", true);
        writeConfig(config);
        start();
        type("join Alice survival" + STAFF, "join Bob lobby alonsobungeestafflite.staffchat");
        // With Lobby-servers-enabled set, Alice on survival gets no staff chat until the switch's
        // ServerConnectedEvent moves her to lobby.
        assertFalse(type("chat Bob /sc hi").contains("[Alice]"));
        type("switch Alice lobby");
        assertTrue(type("chat Bob /sc hi").contains("[Alice] §b[Staff] §7(lobby) §fBob"));
    }

    @Test
    void quittingTakesStaffOffDuty() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Bob lobby alonsobungeestafflite.staff alonsobungeestafflite.staffchat", "chat Alice /staffduty");
        // The quit event announces her going off duty to Bob, and also removes her from the list
        // and from the staff chat recipients.
        assertTrue(type("quit Alice").contains("[Bob] §4[Admin] §cAlice §cis now off duty!\n"));
        assertTrue(type("chat Bob /stafflist").contains("No staff is on duty."));
        assertFalse(type("chat Bob /sc hi").contains("[Alice]"));
    }

    @Test
    void staffMessageNeedsAnOnlineTargetAndWords() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Bob survival alonsobungeestafflite.message");
        assertEquals("[Alice] §cUsage: /amsg [player] [message]\n", type("chat Alice /amsg Bob"));
        // A name that matches nobody online gets the Player-not-found text with the name filled
        // in.
        assertEquals("[Alice] §cPlayer Zed is not online!\n", type("chat Alice /amsg Zed hi"));
        // The target is found case-insensitively, since bob finds Bob. The sender's copy shows the
        // target's server in brackets, while the target's copy does not.
        assertEquals("[Alice] §c[STAFF] §4[Admin] §cAlice §c-> §fBob§8(§7survival§8)§c: §7hi there\n"
                + "[Bob] §c[STAFF] §4[Admin] §cAlice §c-> §fBob: §chi there\n", type("chat Alice /amsg bob hi there"));
        // A sender with no rank gets no prefix or colour.
        assertEquals("[Alice] §c[STAFF] Bob §c-> §fAlice: §chey\n", type("chat Bob /amsg Alice hey").split("\n", 2)[1]);
    }

    @Test
    void reloadAppliesChangedConfig() throws Exception {
        start();
        type("join Alice lobby" + STAFF, "join Bob lobby");
        Configuration config = YAML.load(data("config.yml"));
        // The file is edited while the proxy runs, so the new prefix and message appear only after
        // /abslreload.
        config.set("Ranks.Admin.Prefix", "&5[Owner]");
        config.set("Messages.No-permission", "&cNope!");
        YAML.save(config, data("config.yml"));
        assertTrue(type("chat Alice /abslreload").endsWith("[Alice] §aConfiguration reloaded!\n"));
        assertTrue(type("chat Alice /staffduty").contains("[Bob] §5[Owner] §cAlice §ais now on duty!\n"));
        assertEquals("[Bob] §cNope!\n", type("chat Bob /abslreload"));
        // The listener from before the reload is gone, so chat is handled once.
        type("switch Alice lobby", "chat Alice /sc");
        assertEquals("[Alice] §b[Staff] §7(lobby) §fAlice§7: §fonce\n", type("chat Alice once"));
    }

    @Test
    void disabledServersRefuseEveryCommandAndStaffChat() throws Exception {
        start();
        type("join Alice minigames" + STAFF);
        // All five commands are refused in the order typed, so the expected text is the refusal
        // repeated five times.
        assertEquals(("[Alice] " + NO_PERMISSION).repeat(5), type("chat Alice /staffduty", "chat Alice /stafflist",
                "chat Alice /sc hi", "chat Alice /amsg Alice hi", "chat Alice /abslreload"));
        // Automatic staff chat is turned on in lobby and then ignored once Alice is back on
        // minigames, so her line reaches the backend.
        type("switch Alice lobby", "chat Alice /sc", "switch Alice minigames");
        assertEquals("(minigames) <Alice> hi\n", type("chat Alice hi"));
    }

    @Test
    void disableSaysSo() throws Exception {
        start();
        // The reset drops the banner left by start, so only stop's output is checked.
        output.reset();
        proxy.stop();
        // proxy is set to null so that the AfterEach stop does not disable the plugin a second
        // time.
        proxy = null;
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Plugin has been disabled"));
    }

    @Test
    void updateCheckAnnouncesANewVersion() throws Exception {
        start();
        // This registers 9.9.9 for resource 60854 at the HTTPS update endpoint the proxy runs, and
        // the plugin's scheduled check reads it from there.
        type("release 60854 9.9.9");
        String check = runUpdateCheck();
        assertTrue(check.contains("Checking for updates..."));
        assertTrue(check.contains("New version available: 9.9.9"));
        assertTrue(check.contains("Download: https://www.spigotmc.org/resources/60854/"));
    }

    @Test
    void updateCheckSaysUpToDateEveryThirdRun() throws Exception {
        start();
        type("release 60854 1.0.0");
        // The release matches the jar's 1.0.0 from the banner; the up-to-date line is expected on
        // runs 1 and 4 only, every third run counting from the first.
        for (boolean shown : new boolean[]{true, false, false, true}) {
            assertEquals(shown, runUpdateCheck().contains("Plugin up-to-date!"));
        }
    }

    @Test
    void updateCheckFailsWhenNothingIsPublished() throws Exception {
        start();
        // With nothing released, the endpoint answers 404, and the plugin reports a failed check.
        assertTrue(runUpdateCheck().contains("Failed to check for an update on SpigotMC.org!"));
    }
}
