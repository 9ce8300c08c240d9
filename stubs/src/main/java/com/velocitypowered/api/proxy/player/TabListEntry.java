// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy.player;

import com.velocitypowered.api.util.GameProfile;
import net.kyori.adventure.text.Component;

public interface TabListEntry {
    TabListEntry setDisplayName(Component displayName);

    static Builder builder() {
        return new Builder();
    }

    class Builder {
        private TabList tabList;
        private GameProfile profile;
        private Component displayName;

        private Builder() {
        }

        public Builder tabList(TabList tabList) {
            this.tabList = tabList;
            return this;
        }

        public Builder profile(GameProfile profile) {
            this.profile = profile;
            return this;
        }

        public Builder displayName(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public TabListEntry build() {
            return tabList.buildEntry(profile, displayName, 0, 0);
        }
    }
}
