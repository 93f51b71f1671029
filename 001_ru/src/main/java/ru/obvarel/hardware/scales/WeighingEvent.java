/*
 * Holds one reading of the scales as AbstractScalesDriver hands it to listeners: whether the
 * weight has settled, and the weight as an int. Both values are fixed at construction.
 */
package ru.obvarel.hardware.scales;

/**
 * One weighing: whether the weight has settled, and the weight.
 */
public class WeighingEvent {
    private final boolean stable;
    private final int weight;

    public WeighingEvent(boolean stable, int weight) {
        this.stable = stable;
        this.weight = weight;
    }

    public boolean isStable() {
        return stable;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "WeighingEvent{stable=" + stable + ", weight=" + weight + '}';
    }
}
