// Stand-in for the simulation host: what a bounding-box ray test hit.
package com.belmeza.viewer.picking;

public class PickData {
  public WPickBody pickBody;
}
