// Stand-in for the Velocity API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

public final class PluginMessageEvent {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult {
        private static final ForwardResult FORWARD = new ForwardResult();
        private static final ForwardResult HANDLED = new ForwardResult();

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
