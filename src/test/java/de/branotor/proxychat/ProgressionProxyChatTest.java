package de.branotor.proxychat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

// Each test starts the plugin in the stand-in proxy of stubs/ (backends lobby and survival) and reads what it prints.
class ProgressionProxyChatTest {

    private static final String HELP = "[console] &7/pnc reload\n[console] &7/pnc tp <Spieler>\n[console] &7/pnc neustart <server|proxy|all>\n";

    @TempDir
    Path dir;

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInProxy proxy;

    // Starts the proxy the first time (without lines: returns what the start printed), then runs console
    // lines and returns what was printed meanwhile.
    private String run(String... lines) throws Exception {
        if (proxy == null) {
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            proxy = new StandInProxy(dir, "lobby", "survival");
            proxy.load(ProgressionProxyChat.class.getName());
            if (lines.length == 0) return out.toString(StandardCharsets.UTF_8);
        }
        out.reset();
        for (String line : lines) proxy.line(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private void write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve("progressionproxychat"));
        Files.writeString(dir.resolve("progressionproxychat").resolve(file), text);
    }

    private void chat(String channel, String magic, int protocol, String message) {
        proxy.send("alice", channel, StandInProxy.payload(magic, protocol, 1, new UUID(0, 0), "alice", message));
    }

    @AfterEach
    void stop() {
        proxy.shutdown();
        System.setOut(stdout);
    }

    // -----------------------
    // Chat, tab list, commands and config files
    // -----------------------

    @Test
    void startRegistersChannelAndCommandAndWritesDefaults() throws Exception {
        String start = run();
        assertTrue(start.contains("[proxy] channel registered: progression:globalchat"));
        assertTrue(start.contains("[proxy] command registered: pnc, progressionproxychat"));
        assertTrue(Files.readString(dir.resolve("progressionproxychat/config.properties")).contains("secret=change-me"));
        assertTrue(Files.readString(dir.resolve("progressionproxychat/tab.properties")).contains("format=%prefix%&f%player% &7[%server%]"));
        assertEquals(HELP, run("progressionproxychat"));
    }

    @Test
    void chatReachesEveryBackendWithRanksFromLuckPerms() throws Exception {
        write("config.properties", "format=%rank%|%prefix%|%player%|%suffix%|%uuid%: %message%\n");
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8)).toString();
        String out = run("join alice lobby", "join bob survival", "rank alice admin [A] !", "chat alice hi");
        assertTrue(out.contains("[alice] admin|[A]|alice|!|" + uuid + ": hi\n[bob] admin|[A]|alice|!|" + uuid + ": hi\n"));
        assertTrue(out.contains("[GCHAT] <alice> hi"));
        // Without a LuckPerms user, the placeholders are empty.
        assertTrue(run("chat bob yo").contains("[bob] ||bob||"));
    }

    @Test
    void reloadReadsBothConfigFilesAgain() throws Exception {
        run("join alice lobby");
        write("config.properties", "format=%player% sagt %message%\n");
        write("tab.properties", "header=H\nfooter=F\nformat=%player%@%server%\n");
        String out = run("pnc reload", "chat alice hi", "tab alice");
        assertTrue(out.contains("[console] &aProgressionProxyChat reloaded."));
        assertTrue(out.contains("[alice] alice sagt hi\n"));
        assertTrue(out.contains("[alice] header: H\n[alice] entry: alice@lobby\n[alice] footer: F\n"));
        write("config.properties", "format=neu %message%\n");
        assertTrue(run("velocity reload", "chat alice hi").contains("[alice] neu hi\n"));
    }

    @Test
    void backendOpStandsInForThePermission() throws Exception {
        String out = run("join alice lobby", "join bob lobby", "op alice", "as alice pnc reload", "as bob pnc reload", "wait 0.3");
        assertTrue(out.contains("[lobby] OPCHECK alice secret=change-me"));
        assertTrue(out.contains("[alice] &aProgressionProxyChat reloaded."));
        assertTrue(out.contains("[bob] &cKeine Rechte. (&7pnc.reload&c oder OP)"));
    }

    @Test
    void tpGoesToTheTargetsBackend() throws Exception {
        String out = run("join alice lobby", "join bob lobby", "join carol survival", "perm alice pnc.tp", "as alice pnc tp bob");
        assertTrue(out.contains("[lobby] TP alice -> bob secret=change-me\n[alice] &aTeleport...\n"));
        out = run("as alice pnc tp carol", "wait 0.5");
        assertTrue(out.contains("[alice] &7Verbinde zu &fsurvival&7...\n[survival] TP alice -> carol secret=change-me\n"));
    }

    @Test
    void neustartSendsRestartToThatBackend() throws Exception {
        String out = run("join alice survival", "pnc neustart survival");
        assertTrue(out.contains("[survival] RESTART actor=" + new UUID(0, 0) + " secret=change-me server=survival seconds=60\n"));
        assertTrue(out.contains("[console] &aNeustart gestartet: &fsurvival &7(60s)"));
    }

    @Test
    void neustartAllRestartsBackendsCountsDownAndStopsTheProxy() throws Exception {
        write("config.properties", "proxy-restart-message=Bis gleich\n");
        String out = run("join alice lobby", "join bob survival", "pnc neustart all", "wait 62");
        assertTrue(out.contains("[lobby] RESTART") && out.contains("[survival] RESTART"));
        assertTrue(out.contains("[bob] &cServer &fproxy&c wird in &f1 Minute und 0 Sekunden &cneu gestartet"));
        assertTrue(out.contains("[bob] &cServer &fproxy&c wird in &f0 Minute und 1 Sekunden &cneu gestartet"));
        assertTrue(out.endsWith("[alice] kicked: Bis gleich\n[bob] kicked: Bis gleich\n[proxy] shut down\n"));
    }

    @Test
    void suggestionsFollowThePrefix() throws Exception {
        String out = run("join alice lobby", "join Bob survival", "complete alice pnc ", "complete alice pnc NE",
                "complete alice pnc tp b", "complete console pnc neustart ", "complete console pnc neustart S");
        assertEquals("[alice] suggestions: reload, tp, neustart\n[alice] suggestions: neustart\n[alice] suggestions: Bob\n"
                + "[console] suggestions: proxy, all, lobby, survival\n[console] suggestions: survival\n", out);
    }

    @Test
    void tabListShowsEveryPlayerAcrossBackends() throws Exception {
        assertEquals("[alice] header: &6Progression &8| &f2 online\n[alice] entry: &falice &7[lobby]\n"
                + "[alice] entry: &fbob &7[survival]\n[alice] footer: &7Server: &flobby\n",
                run("join alice lobby", "join bob survival", "tab alice"));
        assertFalse(run("quit bob", "tab alice").contains("bob"));
    }

    // -----------------------
    // Rules, branches and errors
    // -----------------------

    @Test
    void colorsAreStrippedUnlessAllowed() throws Exception {
        assertTrue(run("join alice lobby", "chat alice &cRot §lfett").contains("[alice] &7<&falice&7> &fRot fett\n"));
        write("config.properties", "format=%message%\nallow-player-colors=true\n");
        assertTrue(run("pnc reload", "chat alice &cRot").contains("[alice] &cRot\n"));
    }

    @Test
    void lineBreaksBecomeSpacesAndLongMessagesAreCut() throws Exception {
        run("join alice lobby");
        chat("progression:globalchat", "PGCHAT", 2, "a\nb\r" + "x".repeat(300));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[alice] &7<&falice&7> &fa b " + "x".repeat(252) + "\n"));
    }

    @Test
    void otherChannelsPassAndForeignMessagesAreDropped() throws Exception {
        run("join alice lobby");
        chat("other:channel", "PGCHAT", 2, "hi");
        chat("progression:globalchat", "OTHER", 2, "hi");
        chat("progression:globalchat", "PGCHAT", 1, "hi");
        assertEquals("[alice] plugin message on other:channel\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void opAnswerWithWrongSecretIsIgnoredUntilTheTimeout() throws Exception {
        String out = run("join alice lobby", "op alice", "secret falsch", "as alice pnc reload", "wait 1");
        assertFalse(out.contains("Keine Rechte") || out.contains("reloaded"));
        assertTrue(run("wait 1").contains("[alice] &cKeine Rechte. (&7pnc.reload&c oder OP)"));
    }

    @Test
    void withoutOpBypassThePlayerIsRefusedAtOnce() throws Exception {
        write("config.properties", "allow-op-bypass=false\n");
        assertEquals("[alice] &cKeine Rechte. (&7pnc.neustart&c)\n", run("join alice lobby", "op alice", "as alice pnc neustart lobby"));
    }

    @Test
    void tpErrors() throws Exception {
        assertEquals("[console] &cNur Spieler.\n[alice] &7Usage: &f/pnc tp <Spieler>\n[alice] &cSpieler nicht online.\n[alice] &cDu bist das selbst.\n",
                run("join alice lobby", "perm alice pnc.tp", "pnc tp alice", "as alice pnc tp", "as alice pnc tp nobody", "as alice pnc tp ALICE"));
    }

    @Test
    void neustartUsageUnknownServerAndUnknownSubcommand() throws Exception {
        assertEquals("[console] &7Usage: &f/pnc neustart <server|proxy|all>\n[console] &cUnbekannter Server: &fnether\n" + HELP,
                run("pnc neustart", "pnc neustart nether", "pnc foo"));
    }
}
