// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.player.TabList;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.GameProfile;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();

    GameProfile getGameProfile();

    TabList getTabList();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);

    void disconnect(Component reason);
}
