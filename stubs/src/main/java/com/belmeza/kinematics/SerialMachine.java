// Stand-in for the simulation host: a serial robot arm; getTcp(i) gives its i-th tool centre
// point, created empty on first use so the host can set its frame.
package com.belmeza.kinematics;

import java.util.ArrayList;
import java.util.List;

public class SerialMachine {
  private final List<Tcp> tcps = new ArrayList<>();

  public Tcp getTcp(int index) {
    while (tcps.size() <= index) {
      tcps.add(new Tcp());
    }
    return tcps.get(index);
  }
}
