// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

public interface ConnectionRequestBuilder {
    CompletableFuture<Result> connect();

    interface Result {
        boolean isSuccessful();
    }
}
