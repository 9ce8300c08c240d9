// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

public interface RegisteredServer extends ChannelMessageSink {
    ServerInfo getServerInfo();
}
