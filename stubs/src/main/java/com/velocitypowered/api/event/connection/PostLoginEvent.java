// Stand-in for the Velocity API.
package com.velocitypowered.api.event.connection;

public final class PostLoginEvent {
}
