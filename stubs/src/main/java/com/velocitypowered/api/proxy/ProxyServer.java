// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    void shutdown();

    CommandManager getCommandManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    ChannelRegistrar getChannelRegistrar();
}
