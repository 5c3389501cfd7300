// Stand-in for the simulation host: the probability functions that parameter text may call,
// evaluated with Nashorn; "rg" is the model's random generator.

// a uniform distribution between a and b
function uniform(a, b) {
  return rg.getUniformRealDistribution(a, b);
}
