package de.branotor.proxychat.tab;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.player.TabList;
import com.velocitypowered.api.proxy.player.TabListEntry;

import de.branotor.proxychat.hook.RanksHook;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

// One tab list across all backends: every player sees every player on the proxy.
public final class GlobalTabService {

    private final ProxyServer proxy;
    private final RanksHook ranksHook;
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();

    private volatile TabConfig config;

    public GlobalTabService(ProxyServer proxy, TabConfig config, RanksHook ranksHook) {
        this.proxy = proxy;
        this.config = config;
        this.ranksHook = ranksHook;
    }

    public void applyNewConfig(TabConfig config) {
        this.config = config;
    }

    public void refreshAll() {
        TabConfig c = config;
        Collection<Player> players = proxy.getAllPlayers();
        String online = String.valueOf(players.size());

        // Each player's name is the same for every viewer, so it is built once.
        Map<UUID, Component> names = new HashMap<>();
        for (Player p : players) {
            String name = c.format()
                    .replace("%player%", p.getUsername())
                    .replace("%server%", serverName(p));
            names.put(p.getUniqueId(), legacy.deserialize(ranksHook.apply(name, p.getUniqueId())));
        }

        for (Player viewer : players) {
            String server = serverName(viewer);
            viewer.sendPlayerListHeaderAndFooter(
                    legacy.deserialize(c.header().replace("%online%", online).replace("%server%", server)),
                    legacy.deserialize(c.footer().replace("%online%", online).replace("%server%", server)));

            TabList tab = viewer.getTabList();
            for (Player p : players) {
                Component displayName = names.get(p.getUniqueId());

                // Vorhandener Eintrag: nur den Namen setzen, sonst neu anlegen.
                Optional<TabListEntry> entry = tab.getEntry(p.getUniqueId());
                if (entry.isPresent()) {
                    entry.get().setDisplayName(displayName);
                } else {
                    tab.addEntry(TabListEntry.builder()
                            .tabList(tab)
                            .profile(p.getGameProfile())
                            .displayName(displayName)
                            .build());
                }
            }
        }
    }

    public void cleanup(Player player) {
        for (Player p : proxy.getAllPlayers()) {
            p.getTabList().removeEntry(player.getUniqueId());
        }
    }

    private static String serverName(Player p) {
        return p.getCurrentServer().map(s -> s.getServer().getServerInfo().getName()).orElse("");
    }
}
