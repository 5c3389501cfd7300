/*
 * Holds named two-way control message channels, all created in the constructor; no channels can be
 * added later.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.BiChannel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ControlIOMap {

  private final Map<String, BiChannel<ControlMessage>> channels;

  public ControlIOMap(String... channels) {
    this.channels = new HashMap<>();
    for (int i = 0; i < channels.length; i++) {
      String channel = channels[i];
      BiChannel<ControlMessage> biChannel = new BiChannel<>();
      // If a name is given twice, the later channel replaces the earlier one, so there is one
      // channel per distinct name.
      this.channels.put(channel, biChannel);
    }
  }

  public Set<String> getChannelNames(){
    // The returned key set and values are live views of the map.
    return this.channels.keySet();
  }

  public Collection<BiChannel<ControlMessage>> getChannels() {
    return this.channels.values();
  }

  public BiChannel<ControlMessage> getChannel(String name) {
    // Returns null for a name that was not given to the constructor.
    return this.channels.get(name);
  }

}
