// Stand-in for the simulation host: the model's seeded random source, giving commons-math3
// distributions that draw from it.
package com.belmeza.simstatistics.random;

import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.apache.commons.math3.random.MersenneTwister;

public class RandomGenerator {
  private final org.apache.commons.math3.random.RandomGenerator rng;

  public RandomGenerator(long seed) {
    rng = new MersenneTwister(seed);
  }

  public UniformRealDistribution getUniformRealDistribution(double lower, double upper) {
    return new UniformRealDistribution(rng, lower, upper);
  }
}
