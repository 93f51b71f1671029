package ru.obvarel.hardware.scales;

/**
 * Told of each new weighing of the scales.
 */
public interface WeighingListener {
    void onWeighing(WeighingEvent event);
}
