// Stand-in for the Velocity API.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    TaskBuilder buildTask(Object plugin, Consumer<ScheduledTask> consumer);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
