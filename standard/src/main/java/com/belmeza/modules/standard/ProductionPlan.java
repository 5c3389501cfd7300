/*
 * Holds a list of products and picks one at random, with a chance proportional to its probability.
 */
package com.belmeza.modules.standard;

import com.belmeza.simstatistics.random.RandomGenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.UniformRealDistribution;

public class ProductionPlan<T extends Product> {

    private List<T> products = new ArrayList<>();
    private UniformRealDistribution randomGenerator;
    private int pointer = 0;

    /**
     * Call after the product list is filled: the range is fixed from the probabilities summed now,
     * so products added later fall outside it.
     */
    public void setRandomGenerator(final RandomGenerator rg) {
        double cumulated = 0;
        for (int i = 0; i < this.products.size(); i++) {
            Product p = this.products.get(i);
            double prob = p.getProbability();
            cumulated += prob;
        }
        // samples range over the sum of all product probabilities; an empty plan gets no generator
        if (cumulated > 0) {
            this.randomGenerator = rg.getUniformRealDistribution(0d, cumulated);
        }
    }

    public List<T> getProducts() {
        return products;
    }

    public T getNext() {
        if (this.products.size() > 0 && this.randomGenerator != null) {
            double rv = this.randomGenerator.sample();
            double cumulated = 0;
            for (int i = 0; i < this.products.size(); i++) {
                T p = this.products.get(i);
                double prob = p.getProbability();
                // Walks the cumulative ranges: with probabilities 0.2, 0.5 and 0.3, a sample of
                // 0.6 fails [0, 0.2] and lands in [0.2, 0.7], returning the second; a sample on a
                // shared bound goes to the earlier product.
                if (rv >= cumulated && rv <= (cumulated + prob)) {
                    return p;
                }
                cumulated += prob;
            }
        }
        return null;
    }

}
