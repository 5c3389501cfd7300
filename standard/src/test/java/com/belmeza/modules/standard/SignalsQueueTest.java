/*
 * Checks that a SignalsQueue hands its items to one consumer call at a time on the logics
 * schedule, and that a SignalsBuffer tells its listener on each add. The consumer waits 100 ms per
 * item, so a, b and c finish at 100, 200 and 300; d, added at 1000 to an empty queue, finishes at
 * 1100.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.heron.v5.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SignalsQueueTest {

  public static class Queued extends ProgrammableLogics {
    final List<String> done = new ArrayList<>();
    final SignalsBuffer<String> buffer = new SignalsBuffer<>();
    SignalsQueue<String> queue;
    final List<String> told = new ArrayList<>();

    @Override
    public void onStart() {
      queue = new SignalsQueue<>(schedule);
      queue.setConsumer(s -> {
        schedule.waitTime(100);
        schedule.callFunction(() -> done.add(s + "@" + model.getClock()));
      });
      // The listener polls once per add, receiving a, b, c in order.
      buffer.addListener(() -> told.add(buffer.poll()));
      for (String s : List.of("a", "b", "c")) {
        queue.add(s);
        buffer.add(s);
      }
    }
  }

  @Test
  void queuedItemsRunOneAfterAnother() {
    Model m = PLModuleTest.plModel(Queued.class);
    Queued q = PLModuleTest.logics(m, "pl");
    m.getTimeline().at(1000, () -> q.queue.add("d"));
    m.runTo(2000);
    assertEquals(List.of("a@100", "b@200", "c@300", "d@1100"), q.done);
    assertTrue(q.queue.isEmpty());
    assertEquals(List.of("a", "b", "c"), q.told);
  }
}
