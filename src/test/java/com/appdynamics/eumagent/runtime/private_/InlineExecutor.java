/*
 * Makes executor work deterministic in tests. The test runs recorded tasks by their position in
 * the order they were scheduled, and the delays passed in are ignored. Only execute and
 * scheduleWithFixedDelay are intercepted; schedule, submit and scheduleAtFixedRate still go to the
 * real single thread created by super(1).
 */
package com.appdynamics.eumagent.runtime.private_;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs each executed task at once on the caller's thread and keeps the scheduled ones for the test to run. */
final class InlineExecutor extends ScheduledThreadPoolExecutor {
    final List<Runnable> scheduled = new ArrayList<>();

    InlineExecutor() {
        super(1);
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        scheduled.add(task);
        return null;
    }
}
