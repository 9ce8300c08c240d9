/*
 * Relays chat between backend servers and runs the /pnc admin command on a Velocity proxy, all
 * over one plugin-message channel. Backends send chat packets, which are formatted from
 * config.properties, passed through the rank hook and broadcast to every player. Backends also
 * answer OP-check requests, which complete futures kept in opChecks. The command side sends
 * teleport, restart and OP-check packets the other way, and each one shares a fixed header of
 * magic string, protocol byte and type byte. Config, rank and tab state is built in onInit and
 * rebuilt by reloadAll, and handlers that use it guard against it not being ready yet.
 */
package de.branotor.proxychat;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import de.branotor.proxychat.hook.RanksHook;
import de.branotor.proxychat.tab.GlobalTabService;
import de.branotor.proxychat.tab.TabConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

/**
 * The scheduler tasks below are registered under this instance, so Velocity ties them to this
 * plugin.
 */
@Plugin(
        id = "progressionproxychat",
        name = "ProgressionProxyChat",
        version = "1.3.1",
        authors = {"ExampleAuthor"}
)
public final class ProgressionProxyChat {

    // Every packet in both directions uses this one channel, and onInit registers it before any
    // message can be received on it.
    private static final ChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.from("progression:globalchat");

    // Together with PROTOCOL this forms the header check in onPluginMessage: an incoming packet
    // whose magic string or protocol byte differs is dropped without any log.
    private static final String MAGIC = "PGCHAT";
    private static final byte PROTOCOL = 2;

    // The type byte is the third header field. In this class types 1 and 5 are only read, and
    // types 2, 3 and 4 are only written, so the backend side must use the same numbers.
    private static final byte TYPE_CHAT = 1;
    private static final byte TYPE_TP = 2;
    private static final byte TYPE_RESTART = 3;
    private static final byte TYPE_OPCHECK_REQ = 4;
    private static final byte TYPE_OPCHECK_RES = 5;

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;

    // The config is read again at every use instead of being cached in fields, so a reload takes
    // effect on the next message or command.
    private final Properties cfg = new Properties();
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    // Both stay null until onInit runs, which is why the event handlers and reloadAll check for
    // null first.
    private GlobalTabService tabService;
    private RanksHook ranksHook;

    // Offene OP-Prüfungen beim Backend, nach Request-ID
    private final Map<UUID, CompletableFuture<Boolean>> opChecks = new ConcurrentHashMap<>();

    // Velocity injects the proxy, the logger and the plugin's data folder; real setup is deferred
    // to onInit.
    @Inject
    public ProgressionProxyChat(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        proxy.getChannelRegistrar().register(CHANNEL);

        loadConfig();
        // The rank hook is built before the tab service because the service is given it.
        this.ranksHook = new RanksHook(proxy);

        this.tabService = new GlobalTabService(proxy, TabConfig.load(dataDir, logger), ranksHook);
        tabService.refreshAll();

        registerCommands();
        logger.info("[ProgressionProxyChat] enabled.");
    }

    @Subscribe
    public void onReload(ProxyReloadEvent e) {
        // A null source means reloadAll only logs and sends nothing to chat.
        reloadAll(null);
    }

    // -----------------------
    // Commands (/pnc)
    // -----------------------

    private void registerCommands() {
        // Registers /pnc with the alias progressionproxychat; the sub-command is matched without
        // regard to case.
        CommandManager cm = proxy.getCommandManager();

        CommandMeta meta = cm.metaBuilder("pnc")
                .aliases("progressionproxychat")
                .build();

        cm.register(meta, new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                CommandSource src = invocation.source();
                String[] args = invocation.arguments();

                if (args.length == 0) {
                    sendHelp(src);
                    return;
                }

                String sub = args[0].toLowerCase(Locale.ROOT);

                switch (sub) {
                    case "reload" -> {
                        // The console skips permission checks entirely; only players go through
                        // requirePermOrOp.
                        if (src instanceof Player p) {
                            requirePermOrOp(p, "pnc.reload", () -> reloadAll(p));
                        } else {
                            reloadAll(src);
                        }
                    }

                    case "tp" -> {
                        if (!(src instanceof Player player)) {
                            src.sendMessage(legacy.deserialize("&cNur Spieler."));
                            return;
                        }
                        if (args.length < 2) {
                            src.sendMessage(legacy.deserialize("&7Usage: &f/pnc tp <Spieler>"));
                            return;
                        }
                        String targetName = args[1];
                        // The target name is resolved only once the permission check finishes,
                        // which may be up to about 1.5 s later, so handleTp still checks whether
                        // the target is online.
                        requirePermOrOp(player, "pnc.tp", () -> handleTp(player, targetName));
                    }

                    case "neustart" -> {
                        if (args.length < 2) {
                            src.sendMessage(legacy.deserialize("&7Usage: &f/pnc neustart <server|proxy|all>"));
                            return;
                        }
                        String target = args[1];

                        if (src instanceof Player p) {
                            // The raw target string is passed on, and handleRestart lowercases it
                            // only for the proxy and all keywords.
                            requirePermOrOp(p, "pnc.neustart", () -> handleRestart(src, target));
                        } else {
                            handleRestart(src, target);
                        }
                    }

                    default -> sendHelp(src);
                }
            }

            @Override
            public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
                String[] args = invocation.arguments();

                if (args.length == 0) {
                    return CompletableFuture.completedFuture(List.of("reload", "tp", "neustart"));
                }

                if (args.length == 1) {
                    String prefix = args[0].toLowerCase(Locale.ROOT);
                    List<String> out = new ArrayList<>();
                    for (String s : List.of("reload", "tp", "neustart")) {
                        if (s.startsWith(prefix)) out.add(s);
                    }
                    return CompletableFuture.completedFuture(out);
                }

                String sub = args[0].toLowerCase(Locale.ROOT);

                if (args.length == 2) {
                    String prefix = args[1].toLowerCase(Locale.ROOT);
                    List<String> out = new ArrayList<>();

                    if (sub.equals("tp")) {
                        for (Player p : proxy.getAllPlayers()) {
                            String n = p.getUsername();
                            if (n.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(n);
                        }
                        return CompletableFuture.completedFuture(out);
                    }

                    if (sub.equals("neustart")) {
                        // The literal word server is not offered; the real server names are listed
                        // instead.
                        for (String s : List.of("proxy", "all")) {
                            if (s.startsWith(prefix)) out.add(s);
                        }
                        for (RegisteredServer rs : proxy.getAllServers()) {
                            String n = rs.getServerInfo().getName();
                            if (n.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(n);
                        }
                        return CompletableFuture.completedFuture(out);
                    }
                }

                return CompletableFuture.completedFuture(Collections.emptyList());
            }
        });
    }

    private void sendHelp(CommandSource src) {
        src.sendMessage(legacy.deserialize("&7/pnc reload"));
        src.sendMessage(legacy.deserialize("&7/pnc tp <Spieler>"));
        src.sendMessage(legacy.deserialize("&7/pnc neustart <server|proxy|all>"));
    }

    // The action runs at once if the player has the permission. Otherwise, unless allow-op-bypass
    // is set to anything but true (a missing key counts as true), the backend is asked. A result
    // that is not true within 1500 ms, or an exception, counts as denied, and the result is
    // handled in a new scheduler task, so the action can run later and on another thread.
    private void requirePermOrOp(Player p, String perm, Runnable action) {
        if (p.hasPermission(perm)) {
            action.run();
            return;
        }

        boolean allowOpBypass =
                Boolean.parseBoolean(cfg.getProperty("allow-op-bypass", "true"));

        if (!allowOpBypass) {
            p.sendMessage(legacy.deserialize("&cKeine Rechte. (&7" + perm + "&c)"));
            return;
        }

        // OP über das Backend prüfen. Falls Backend nicht antwortet -> Keine Rechte.
        checkBackendOp(p)
                .orTimeout(1500, TimeUnit.MILLISECONDS)
                .exceptionally(ex -> false)
                .thenAccept(isOp -> proxy.getScheduler().buildTask(this, () -> {
                    // isOp is never null here, because exceptionally turns both the timeout and
                    // any failure into false.
                    if (isOp) {
                        action.run();
                    } else {
                        p.sendMessage(legacy.deserialize("&cKeine Rechte. (&7" + perm + "&c oder OP)"));
                    }
                }).schedule());
    }

    // A player who is on no server is denied at once, with no packet sent. Otherwise the answer
    // arrives through onPluginMessage, which matches it by the random request id.
    private CompletableFuture<Boolean> checkBackendOp(Player p) {
        Optional<ServerConnection> opt = p.getCurrentServer();
        if (opt.isEmpty()) return CompletableFuture.completedFuture(false);

        UUID requestId = UUID.randomUUID();
        CompletableFuture<Boolean> fut = new CompletableFuture<>();
        // The future is stored before the packet goes out, so even a very fast reply finds it.
        opChecks.put(requestId, fut);

        String secret = cfg.getProperty("secret", "");
        byte[] payload = buildOpCheckRequest(requestId, p.getUniqueId(), secret);

        // The request goes over the player's own backend connection, so the server the player is
        // on at that moment is the one that answers.
        opt.get().sendPluginMessage(CHANNEL, payload);

        // Cleanup Timeout
        proxy.getScheduler().buildTask(this, () -> {
            CompletableFuture<Boolean> f = opChecks.remove(requestId);
            if (f != null && !f.isDone()) f.complete(false);
        }).delay(2, TimeUnit.SECONDS).schedule();

        return fut;
    }

    // The order is config, then ranks, then tab config and refresh. The null checks make a call
    // before onInit harmless.
    private void reloadAll(CommandSource source) {
        loadConfig();

        if (ranksHook != null) ranksHook.refresh();

        if (tabService != null) {
            tabService.applyNewConfig(TabConfig.load(dataDir, logger));
            tabService.refreshAll();
        }

        if (source != null) {
            source.sendMessage(legacy.deserialize("&aProgressionProxyChat reloaded."));
        }
        logger.info("[ProgressionProxyChat] reloaded.");
    }

    // -----------------------
    // TP logic (Proxy + Paper)
    // -----------------------

    private void handleTp(Player executor, String targetName) {
        // The checks are: target online, not the executor, target on a server, executor on a
        // server. The first one that fails sends one message and stops.
        Optional<Player> optTarget = proxy.getPlayer(targetName);
        if (optTarget.isEmpty()) {
            executor.sendMessage(legacy.deserialize("&cSpieler nicht online."));
            return;
        }

        Player target = optTarget.get();
        if (target.getUniqueId().equals(executor.getUniqueId())) {
            executor.sendMessage(legacy.deserialize("&cDu bist das selbst."));
            return;
        }

        Optional<ServerConnection> optTargetConn = target.getCurrentServer();
        if (optTargetConn.isEmpty()) {
            executor.sendMessage(legacy.deserialize("&cZiel ist gerade auf keinem Server."));
            return;
        }
        RegisteredServer targetServer = optTargetConn.get().getServer();

        Optional<ServerConnection> optExecConn = executor.getCurrentServer();
        if (optExecConn.isEmpty()) {
            executor.sendMessage(legacy.deserialize("&cDu bist gerade auf keinem Server."));
            return;
        }
        RegisteredServer execServer = optExecConn.get().getServer();

        // Wenn andere Server: connect -> delay -> payload
        if (!execServer.getServerInfo().getName().equalsIgnoreCase(targetServer.getServerInfo().getName())) {
            executor.sendMessage(legacy.deserialize("&7Verbinde zu &f" + targetServer.getServerInfo().getName() + "&7..."));

            executor.createConnectionRequest(targetServer)
                    .connect()
                    .thenAccept(result -> {
                        if (!result.isSuccessful()) {
                            executor.sendMessage(legacy.deserialize("&cKonnte nicht verbinden."));
                            return;
                        }

                        // The packet waits 300 ms after a successful connect, then goes to
                        // whichever server the executor is on by then.
                        proxy.getScheduler().buildTask(this, () -> {
                            sendTpPayload(executor, target);
                        }).delay(300, TimeUnit.MILLISECONDS).schedule();
                    });

            return;
        }

        // Gleicher Server: direkt payload
        sendTpPayload(executor, target);
    }

    // The executor's current server is looked up again at send time rather than being taken from
    // handleTp, and the method returns without a message if there is none. The packet goes to the
    // executor's server, not the target's.
    private void sendTpPayload(Player executor, Player target) {
        Optional<ServerConnection> optConn = executor.getCurrentServer();
        if (optConn.isEmpty()) return;

        RegisteredServer server = optConn.get().getServer();
        String secret = cfg.getProperty("secret", "");

        byte[] payload = buildTpPayload(executor.getUniqueId(), target.getUniqueId(), secret);
        server.sendPluginMessage(CHANNEL, payload);

        executor.sendMessage(legacy.deserialize("&aTeleport..."));
    }

    // -----------------------
    // Restart logic
    // -----------------------

    private void handleRestart(CommandSource src, String target) {
        // For example, ALL and Proxy match the keywords, but a server name is looked up exactly as
        // typed, since proxy.getServer gets the original string.
        String t = target.toLowerCase(Locale.ROOT);

        if (t.equals("proxy")) {
            restartProxy(src);
            return;
        }

        // Every backend is sent a 60 s restart packet, and the proxy countdown starts at once in
        // the same call, so both run at the same time. In this branch only restartProxy sends
        // feedback.
        if (t.equals("all")) {
            // 60s -> alle Backend-Server
            for (RegisteredServer rs : proxy.getAllServers()) {
                sendRestartToServer(rs, src, 60);
            }
            // danach proxy (wieder 60s)
            restartProxy(src);
            return;
        }

        // einzelner server
        Optional<RegisteredServer> opt = proxy.getServer(target);
        if (opt.isEmpty()) {
            src.sendMessage(legacy.deserialize("&cUnbekannter Server: &f" + target));
            return;
        }

        sendRestartToServer(opt.get(), src, 60);
        src.sendMessage(legacy.deserialize("&aNeustart gestartet: &f" + opt.get().getServerInfo().getName() + " &7(60s)"));
    }

    private void sendRestartToServer(RegisteredServer server, CommandSource src, int totalSeconds) {
        // Console and other non-player sources have no UUID, so a constant built from two zero
        // longs fills the actor field.
        UUID actor = (src instanceof Player p) ? p.getUniqueId() : new UUID(0, 0);
        String secret = cfg.getProperty("secret", "");

        // The packet carries the server's own registered name and the countdown length; it is sent
        // once, with no reply expected.
        byte[] payload = buildRestartPayload(actor, secret, server.getServerInfo().getName(), totalSeconds);
        server.sendPluginMessage(CHANNEL, payload);
    }

    // Counts down from 60 with one run per second and announces at 60, 30 and 10 to 1. For r = 60
    // the text reads 1 Minute und 0 Sekunden, and for r = 30 it reads 0 Minute und 30 Sekunden. At
    // 0 every player is disconnected with the configured kick text, and the proxy shuts down one
    // second later.
    private void restartProxy(CommandSource src) {
        String serverName = "proxy";
        int totalSeconds = 60;

        if (src != null) {
            src.sendMessage(legacy.deserialize("&aCountdown gestartet: &f" + serverName + " &7(" + totalSeconds + "s)"));
            src.sendMessage(legacy.deserialize("&7Hinweis: Echter Restart muss über Systemd/Wrapper passieren."));
        }

        String kickMsg = cfg.getProperty("proxy-restart-message", "&cProxy wird neugestartet...");
        Component kick = legacy.deserialize(kickMsg);

        // A one-element array lets the lambda change the counter, since a lambda may only capture
        // effectively final locals.
        int[] remaining = {totalSeconds};

        proxy.getScheduler().buildTask(this, task -> {
            int r = remaining[0];

            if (r == 60 || r == 30 || (r <= 10 && r >= 1)) {
                int min = r / 60;
                int sec = r % 60;

                Component msg = legacy.deserialize(
                        "&cServer &f" + serverName + "&c wird in &f" + min + " Minute und " + sec + " Sekunden &cneu gestartet"
                );

                for (Player p : proxy.getAllPlayers()) {
                    p.sendMessage(msg);
                }
            }

            if (r <= 0) {
                for (Player p : proxy.getAllPlayers()) {
                    p.disconnect(kick);
                }
                proxy.getScheduler().buildTask(this, () -> proxy.shutdown())
                        .delay(1, TimeUnit.SECONDS)
                        .schedule();

                // Cancelling stops further runs; without it the counter would go negative and
                // players would be kicked again every second.
                task.cancel();
                return;
            }

            remaining[0] = r - 1;

        }).repeat(1, TimeUnit.SECONDS).schedule();
    }

    // -----------------------
    // Tab refresh
    // -----------------------

    @Subscribe
    public void onPostLogin(PostLoginEvent e) {
        // Every login rebuilds the tab list for all players, not only the one who logged in.
        if (tabService != null) {
            tabService.refreshAll();
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent e) {
        if (tabService != null) {
            // cleanup gets the leaving player before the refresh runs.
            tabService.cleanup(e.getPlayer());
            tabService.refreshAll();
        }
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent e) {
        // Three refreshes happen: one at once, one after 250 ms and one after 1 s. Each delayed
        // one is skipped if the player who switched servers has left the proxy by then.
        if (tabService == null) return;

        tabService.refreshAll();

        UUID trigger = e.getPlayer().getUniqueId();

        proxy.getScheduler().buildTask(this, () -> {
            if (proxy.getPlayer(trigger).isEmpty()) return;
            tabService.refreshAll();
        }).delay(250, TimeUnit.MILLISECONDS).schedule();

        proxy.getScheduler().buildTask(this, () -> {
            if (proxy.getPlayer(trigger).isEmpty()) return;
            tabService.refreshAll();
        }).delay(1, TimeUnit.SECONDS).schedule();
    }

    // -----------------------
    // Plugin messages
    // -----------------------

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Packets on other channels are left alone. Packets on this channel are marked handled, so
        // they are not passed on, even when they are then dropped for coming from a client rather
        // than a backend.
        if (!CHANNEL.equals(event.getIdentifier())) return;

        // Nachricht nicht an den Client weiterleiten
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        if (!(event.getSource() instanceof ServerConnection)) return;

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            String magic = in.readUTF();
            if (!MAGIC.equals(magic)) return;

            byte proto = in.readByte();
            if (proto != PROTOCOL) return;

            byte type = in.readByte();

            // OP check response (Backend -> Proxy)
            if (type == TYPE_OPCHECK_RES) {
                // An OP response is laid out as request id, actor id, the OP flag, then the
                // secret.
                UUID requestId = new UUID(in.readLong(), in.readLong());
                UUID actor = new UUID(in.readLong(), in.readLong()); // ignored (wir matchen über requestId)
                boolean isOp = in.readBoolean();
                String secret = in.readUTF();

                String expected = cfg.getProperty("secret", "");
                // The secret must match only when a non-blank one is configured; with a blank or
                // missing secret any response is accepted. Removing the entry from the map means
                // each request is settled at most once, and an unknown id is ignored.
                if (expected != null && !expected.isBlank() && !expected.equals(secret)) {
                    return;
                }

                CompletableFuture<Boolean> fut = opChecks.remove(requestId);
                if (fut != null && !fut.isDone()) fut.complete(isOp);
                return;
            }

            // Andere Typen als Chat ignorieren
            if (type != TYPE_CHAT) return;

            // Chat payload lesen
            long msb = in.readLong();
            // A chat packet carries sender UUID, name and message, and it has no secret field.
            long lsb = in.readLong();
            UUID uuid = new UUID(msb, lsb);

            String name = in.readUTF();
            String message = in.readUTF();

            // For example, "a\r\nb" becomes "a  b", and longer text is cut to 256 chars.
            message = sanitize(message);

            // Stripping is the default; it applies only to the message, so the format's own &
            // codes still take effect.
            boolean allowColors = Boolean.parseBoolean(cfg.getProperty("allow-player-colors", "false"));
            if (!allowColors) {
                message = stripLegacyColors(message);
            }

            // Worked example with the default format: name Alex and message hi give &7<&fAlex&7>
            // &fhi.
            String format = cfg.getProperty("format", "&7<&f%player%&7> &f%message%");
            String rendered = format
                    .replace("%player%", name)
                    .replace("%uuid%", uuid.toString())
                    .replace("%message%", message);

            // Rang-Platzhalter ersetzen
            if (ranksHook != null) {
                rendered = ranksHook.apply(rendered, uuid);
            }

            // Only & codes are parsed, because the serializer is the ampersand variant.
            Component component = legacy.deserialize(rendered);

            // The message goes to every player on the proxy, including those on the sender's own
            // server.
            for (Player p : proxy.getAllPlayers()) {
                p.sendMessage(component);
            }

            // The console line shows the message after sanitizing and color stripping, without the
            // format.
            if (Boolean.parseBoolean(cfg.getProperty("console-log", "true"))) {
                logger.info("[GCHAT] <{}> {}", name, message);
            }

        } catch (IOException ex) {
            // A packet that is too short ends in an EOFException, which is an IOException, so it
            // lands here as a warning.
            logger.warn("[ProgressionProxyChat] Could not read plugin message", ex);
        }
    }

    // -----------------------
    // Config
    // -----------------------

    private void loadConfig() {
        // On first run the folder and a default file are created; its secret is change-me, while
        // code that finds no secret key uses an empty string.
        try {
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve("config.properties");

            if (!Files.exists(file)) {
                String defaults =
                        "# ProgressionProxyChat config\n" +
                        "# Format uses legacy & color codes\n" +
                        "format=&7<&f%player%&7> &f%message%\n" +
                        "console-log=true\n" +
                        "allow-player-colors=false\n\n" +
                        "# Shared secret between Velocity and Paper (recommended)\n" +
                        "secret=change-me\n\n" +
                        "# Allow OP users (on backend) to use /pnc commands even without permission plugin\n" +
                        "allow-op-bypass=true\n\n" +
                        "# Kick message for /pnc neustart proxy|all\n" +
                        "proxy-restart-message=&cProxy wird neugestartet...\n";

                Files.writeString(file, defaults);
            }

            try (InputStream in = Files.newInputStream(file)) {
                // Clearing first means keys deleted from the file fall back to the getProperty
                // defaults. A failure after clearing leaves cfg empty, and the same defaults then
                // apply.
                cfg.clear();
                cfg.load(in);
            }

        } catch (Exception ex) {
            logger.warn("[ProgressionProxyChat] Could not load config.properties, using defaults.", ex);
        }
    }

    // -----------------------
    // Payload builders
    // -----------------------

    private static byte[] buildTpPayload(UUID executor, UUID target, String secret) {
        // writeUTF adds a two-byte length, so the header is 2 + 6 + 1 + 1 = 10 bytes. With the
        // secret change-me the total is 10 + 32 + 2 + 9 = 53 bytes.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(MAGIC);
        out.writeByte(PROTOCOL);
        out.writeByte(TYPE_TP);

        out.writeLong(executor.getMostSignificantBits());
        out.writeLong(executor.getLeastSignificantBits());

        out.writeLong(target.getMostSignificantBits());
        out.writeLong(target.getLeastSignificantBits());

        out.writeUTF(secret == null ? "" : secret);
        return out.toByteArray();
    }

    // Unlike the teleport packet, the secret comes before the server name here, and then a 4-byte
    // big-endian int follows, so the reader must keep this field order.
    private static byte[] buildRestartPayload(UUID actor, String secret, String serverName, int totalSeconds) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(MAGIC);
        out.writeByte(PROTOCOL);
        out.writeByte(TYPE_RESTART);

        out.writeLong(actor.getMostSignificantBits());
        out.writeLong(actor.getLeastSignificantBits());

        out.writeUTF(secret == null ? "" : secret);
        out.writeUTF(serverName == null ? "" : serverName);
        out.writeInt(totalSeconds);
        return out.toByteArray();
    }

    // The request id written here is the same 16 bytes the OP response starts with, which is how
    // onPluginMessage matches the answer to its future.
    private static byte[] buildOpCheckRequest(UUID requestId, UUID actor, String secret) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(MAGIC);
        out.writeByte(PROTOCOL);
        out.writeByte(TYPE_OPCHECK_REQ);

        out.writeLong(requestId.getMostSignificantBits());
        out.writeLong(requestId.getLeastSignificantBits());

        out.writeLong(actor.getMostSignificantBits());
        out.writeLong(actor.getLeastSignificantBits());

        out.writeUTF(secret == null ? "" : secret);
        return out.toByteArray();
    }

    // Length is counted in UTF-16 chars, so a cut can split a surrogate pair at position 256.
    private static String sanitize(String s) {
        if (s == null) return "";
        s = s.replace("\r", " ").replace("\n", " ");
        if (s.length() > 256) s = s.substring(0, 256);
        return s;
    }

    private static String stripLegacyColors(String s) {
        // Both § and & codes are removed, ignoring case, including k–o, r and x. For example,
        // "&cHi§l!" becomes "Hi!". Repeated until nothing is left, so "&&cc" does not leave "&c".
        String before;
        // Each pass that changes the string removes at least two chars, so the loop always ends.
        do {
            before = s;
            s = s.replaceAll("(?i)§[0-9A-FK-ORX]", "");
            s = s.replaceAll("(?i)&[0-9A-FK-ORX]", "");
        } while (!s.equals(before));
        return s;
    }
}
