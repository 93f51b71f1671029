package ru.torteza.hardware.device.cdm.f56.response.data;

/**
 * сотояние сенсора
 */
public enum SensorState {
    /**
     * сенсор в среднем значении, все хорошо
     */
    Normal(2, 8),
    /**
     * сенсор выше или ниже оптимального, рекомендуется произвести чистку
     */
    NeedCleaning(9, 12),
    /**
     * сенсор сильно отклонён от оптимального, возможно требуется замена
     */
    NeedReplacement(13, 14);

    private final int minVal;
    private final int maxVal;

    SensorState(int minVal, int maxVal) {
        this.minVal = minVal;
        this.maxVal = maxVal;
    }

    public int getMinVal() {
        return minVal;
    }

    public int getMaxVal() {
        return maxVal;
    }

    /**
     * возвращает состояние, в которое попадает указанное значение
     *
     * @param sensorValue значение
     * @return состояние
     */
    public static SensorState getSensorState(int sensorValue) {
        // The ranges do not overlap, so the first match in declaration order is the only one; for
        // example, 9 gives NeedCleaning.
        for (SensorState state : SensorState.values()) {
            if (sensorValue >= state.getMinVal() && sensorValue <= state.getMaxVal()) {
                return state;
            }
        }
        // Values below 2 or above 14 match no state and give null.
        return null;
    }
}
