// Stand-in for the simulation host: the discrete-event clock, in milliseconds. Tasks due at the
// same time run in the order they were given; other threads may add tasks.
package com.belmeza.heron.v5;

import java.util.PriorityQueue;

public class Timeline {
  private record Event(long time, long seq, Runnable task) {
  }

  private final PriorityQueue<Event> queue = new PriorityQueue<>(
      (a, b) -> a.time != b.time ? Long.compare(a.time, b.time) : Long.compare(a.seq, b.seq));
  private long clock;
  private long seq;

  public synchronized long getClock() {
    return clock;
  }

  public synchronized void at(long time, Runnable task) {
    queue.add(new Event(Math.max(time, clock), seq++, task));
  }

  /** Runs the task at the current time, after the one running now. */
  public void executeLater(Runnable task) {
    at(getClock(), task);
  }

  /** Runs every task due up to time, then leaves the clock at time. */
  public void runTo(long time) {
    while (true) {
      Event e;
      synchronized (this) {
        e = queue.peek();
        if (e == null || e.time > time) {
          clock = Math.max(clock, time);
          return;
        }
        queue.poll();
        clock = e.time;
      }
      e.task.run();
    }
  }
}
