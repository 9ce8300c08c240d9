// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    CompletableFuture<List<String>> suggestAsync(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
