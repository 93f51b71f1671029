package ru.torteza.storage.cash;

/**
 * Описатель кассеты
 */
public final class BoxFeatures {

    /** Тип кассеты */
    private static int TYPE_0 = 0;
    /**
     * Type values are plain ordinals, not bit flags.
     */
    private static int TYPE_1 = 1;
    private static int TYPE_2 = 2;
    private static int TYPE_3 = 3;
    private static int TYPE_4 = 4;
    private static int TYPE_5 = 5;

    /* Признаки кассеты */
    /** Ничего */
    private static int FEATURE_NONE = 0b0;
    /** Кассету можно инкассировать */
    private static int FEATURE_COLLECT = 0b1;
    /** Кассету можно пополнять */
    private static int FEATURE_REFILL = 0b10;
    /**
     * Each feature is a single distinct bit, so several can be combined with OR. For example, 0b11
     * means collect and refill.
     */
    private static int FEATURE_PORTABLE = 0b100;
    private static int FEATURE_DISPENSER = 0b1000;
    private static int FEATURE_CHECK_DEBIT = 0b10000;
    private static int FEATURE_TODAY = 0b100000;
    /**
     * FEATURE_ANGLE is bit 6, value 64.
     */
    private static int FEATURE_ANGLE = 0b1000000;
    /** Дефолтное значение записи */
    private static int DEFAULT_ZERO = 0;

    /* Дефолтное значение признака кассеты */
    private static int DEFAULT_FEATURES = 13;

    /** Тип кассеты */
    private final int type;

    /** Вместимость (null, если не указана) */
    private final Integer capacity;

    /**
     * Bit mask made from the FEATURE_ constants. Values are not range-checked.
     */
    private final int features;

    /** Минимальный % заполнения */
    private final double minimumFilling;
    /** Точность диспенсирования */
    private final int dispensingAccuracy;

    /**
     * Конструктор
     *
     * @param type     Тип кассеты
     * @param capacity Вместимость в штуках (или null)
     * @param features Признаки
     */
    public BoxFeatures(int type, Integer capacity, int features) {
        // Leaves minimum filling at 0.0 and dispensing accuracy at 0.
        this(type, capacity, features, 0.00, 0);
    }

    /**
     * Конструктор
     *
     * @param type               Тип кассеты
     * @param capacity           Вместимость в штуках (или null)
     * @param features           Признаки
     * @param minimumFilling     Минимальный % заполнения
     * @param dispensingAccuracy Точность диспенсирования
     */
    private BoxFeatures(int type, Integer capacity, int features, double minimumFilling, int dispensingAccuracy) {
        // There is no validation here. capacity may be null, meaning no capacity is given.
        this.type = type;
        this.capacity = capacity;
        this.features = features;
        this.minimumFilling = minimumFilling;
        this.dispensingAccuracy = dispensingAccuracy;
    }

    /**
     * Получить тип
     *
     * @return тип кассеты
     */
    public final int getType() {
        return type;
    }

    private Integer getCapacity() {
        return capacity;
    }

    private int getFeatures() {
        return features;
    }

    private double getMinimumFilling() {
        return minimumFilling;
    }

    private int getDispensingAccuracy() {
        return dispensingAccuracy;
    }

    /**
     * Проверить, что кассета имеет признак
     *
     * @param feature Проверяемый признак
     * @return True, если есть
     */
    public final boolean hasFeature(int feature) {
        // True if any bit of the argument is set, not all of them. With features 0b101,
        // hasFeature(0b11) is true because of the shared bit 0b1. hasFeature(0) is always false.
        return (feature & features) != 0;
    }

    @Override
    public final String toString() {
        return "BoxInfo{" +
                "type=" + BoxInfoNames.typeName(type) +
                ", capacity=" + capacity +
                ", features=" + BoxInfoNames.featureNames(features) +
                ", minimumFilling=" + minimumFilling +
                ", dispensingAccuracy=" + dispensingAccuracy +
                '}';
    }
}
