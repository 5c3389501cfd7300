// Stand-in for the simulation host: a report from a conveyor travel sensor.
package com.belmeza.modulespack.conveyors;

public class TravelData {
}
