// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.messages;

public record MinecraftChannelIdentifier(String getId) implements ChannelIdentifier {
    public static MinecraftChannelIdentifier from(String identifier) {
        return new MinecraftChannelIdentifier(identifier);
    }
}
