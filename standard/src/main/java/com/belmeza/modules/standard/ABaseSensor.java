package com.belmeza.modules.standard;

import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;

import java.util.List;

/**
 * Base class for all simple sensors. Implementation is responsible to provide getOutput() to read
 * the sensor.
 */
public abstract class ABaseSensor extends Module {

  /**
   * The sensor refresh interval in milliseconds between consecutive checks.
   */
  @Parameter public long refreshInterval = 1000;

  @Override
  protected void init() {
    // The first check and every later one run on the schedule; init only queues them, so check()
    // never runs before init returns.
    run();
  }

  private void run() {
    schedule.startSerial();
    schedule.callFunction(this::check);
    schedule.waitTime(refreshInterval);
    // Queuing run() again instead of calling it keeps the stack flat, so checks repeat every
    // refreshInterval ms indefinitely.
    schedule.callFunction(this::run); // same method call but postponed to schedule removing stack
    schedule.end();
  }

  /** Method called to check and update the signal before it is read by output signals. */
  protected void check() {
    // nothing here: may be overridden
  }

  /**
   * Gets list of infrastructure sensor signals
   *
   * @return list of sensor signals
   */
  protected abstract List<OutputSignal> getOutput();
}
