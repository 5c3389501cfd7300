/*
 * Holds one product of a production plan as a mutable bean. Fields read 0 or null until their
 * setters are called. The custom properties map is final and handed out as is, so entries are
 * added through getProperties rather than through a setter.
 */
package com.belmeza.modules.standard;

import java.util.HashMap;
import java.util.Map;

/**
 * A product of a production plan: its code, size, probability, interval, model and custom
 * properties.
 */
public class Product {

    private String code;
    private double length;
    private double width;
    private double height;
    private double probability;
    private long interval;
    private String model;
    /**
     * Filled through the getter while the plan is read.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns the field itself, not a copy, so entries a caller puts are stored in this product.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
