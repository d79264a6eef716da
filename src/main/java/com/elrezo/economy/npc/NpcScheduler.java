package com.elrezo.economy.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Runs NPC tasks (dialogue lines) a number of server ticks later. {@link NpcServerTick} calls
 * {@link #tick} once per server tick, after the tick's own work, so a task scheduled with delay 0
 * during a tick runs at the end of that same tick.
 */
public final class NpcScheduler {

    private record Task(long due, long seq, Runnable action) {
    }

    /** Ordered by due tick, then by scheduling order, so lines due on the same tick keep their order. */
    private static final PriorityQueue<Task> TASKS = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
    private static long currentTick;
    private static long nextSeq;

    private NpcScheduler() {
    }

    public static synchronized void schedule(int delayTicks, Runnable action) {
        TASKS.add(new Task(currentTick + Math.max(0, delayTicks), nextSeq++, action));
    }

    /** Runs every task due by now, then moves the clock one tick on. */
    static void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (NpcScheduler.class) {
            while (!TASKS.isEmpty() && TASKS.peek().due <= currentTick) {
                due.add(TASKS.poll());
            }
            currentTick++;
        }
        // Run outside the lock so a task may schedule another one.
        for (Task task : due) {
            try {
                task.action.run();
            } catch (RuntimeException e) {
                System.err.println("[MiguelEconomy] NPC scheduled task failed: " + e);
            }
        }
    }
}
