package com.synetix.joywok.view.graph;

/**
 * One part of a PieGraph: its colour and its value (its share is value / sum of values).
 */
public class PieSlice {
    private int color = 0xFF33B5E5;
    private float value;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
