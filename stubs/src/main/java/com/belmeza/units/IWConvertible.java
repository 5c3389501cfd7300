// Stand-in for the simulation host: marks a unit that values can be converted from.
package com.belmeza.units;

public interface IWConvertible {
}
