// Stand-in for the Velocity API.
package com.velocitypowered.api.plugin;

public interface PluginManager {
    boolean isLoaded(String id);
}
