package de.branotor.proxychat.hook;

import com.velocitypowered.api.proxy.ProxyServer;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;

// Rang-Platzhalter (%rank%, %prefix%, %suffix%) aus LuckPerms. Ohne LuckPerms bleiben sie leer.
public final class RanksHook {

    private final ProxyServer proxy;
    private LuckPerms luckPerms;

    public RanksHook(ProxyServer proxy) {
        this.proxy = proxy;
        refresh();
    }

    public void refresh() {
        luckPerms = proxy.getPluginManager().isLoaded("luckperms") ? LuckPermsProvider.get() : null;
    }

    public String apply(String text, UUID uuid) {
        String rank = null;
        String prefix = null;
        String suffix = null;

        User user = luckPerms == null ? null : luckPerms.getUserManager().getUser(uuid);
        if (user != null) {
            CachedMetaData meta = user.getCachedData().getMetaData();
            rank = user.getPrimaryGroup();
            prefix = meta.getPrefix();
            suffix = meta.getSuffix();
        }

        return text
                .replace("%rank%", rank == null ? "" : rank)
                .replace("%prefix%", prefix == null ? "" : prefix)
                .replace("%suffix%", suffix == null ? "" : suffix);
    }
}
