// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.player;

import com.velocitypowered.api.util.GameProfile;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

public interface TabList {
    void addEntry(TabListEntry entry);

    Optional<TabListEntry> removeEntry(UUID uuid);

    Optional<TabListEntry> getEntry(UUID uuid);

    @Deprecated
    TabListEntry buildEntry(GameProfile profile, Component displayName, int latency, int gameMode);
}
