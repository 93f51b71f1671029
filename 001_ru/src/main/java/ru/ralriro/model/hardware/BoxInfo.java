/*
 * Describes one cash box of an acceptor or dispenser: its type, capacity, feature flags, minimum
 * filling and dispensing accuracy, all fixed at construction. The constructor checks only type and
 * capacity; features are an OR of the FEATURE_ bit constants and are queried with
 * isFeatureSupport. toString renders type and features through BoxDescriptions.
 */
package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Информация о лотке (диспенсере) или купюроприемнике
 */
public class BoxInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Основной (купюро) приемник
     */
    public static final int TYPE_ACC_MAIN = 0x00;
    /**
     * Рециклер (под выдачу)
     */
    public static final int TYPE_ACC_RECYCLER = 0x01;
    /**
     * Отклонитель
     */
    public static final int TYPE_ACC_JAMM = 0x02;
    /**
     * Основной (выдача)
     */
    public static final int TYPE_DISP_MAIN = 0x03;
    /**
     * The six TYPE_ codes run 0 to 5 without gaps, which is exactly the range the constructor
     * accepts.
     */
    public static final int TYPE_DISP_REJECT = 0x04;
    /**
     * Отклонитель
     */
    public static final int TYPE_DISP_JAMM = 0x05;

    /**
     * FEATURE_BASE is zero, so it adds no bit when combined into features.
     */
    public static final int FEATURE_BASE = 0x00;
    /**
     * Возможно вытасивание
     */
    public static final int FEATURE_CAN_EMPTY = 0x0001;
    /**
     * Each flag from FEATURE_CAN_EMPTY to FEATURE_CASH_LOADING is a distinct power of two and can
     * be ORed with the others.
     */
    public static final int FEATURE_CAN_REFILL = 0x0002;
    public static final int FEATURE_SUPPORT_MULTI_DENOMINATION = 0x0004;
    public static final int FEATURE_SUPPORT_MULTI_CURRENCY = 0x0008;
    public static final int FEATURE_CAN_EDIT_CAPACITY = 0x0010;
    public static final int FEATURE_CAN_REFILL_NOT_EMPTY = 0x0020;
    /**
     * Лоток выдает монеты
     */
    public static final int FEATURE_USE_COINS = 0x0040;
    public static final int FEATURE_CASH_LOADING = 0x0080;

    /**
     * Shares the value 0 with FEATURE_BASE, so it sets no bit in features.
     */
    public static final int FEATURE_USE_BILLS = FEATURE_BASE;

    public static final int FEATURE_REJECT_BOX = 13;

    /**
     * Тип ящика
     */
    @SerializedName(value = "type")
    private final int type;

    /**
     * Вместимость ящика
     */
    @SerializedName(value = "capacity")
    private final int capacity;

    /**
     * Возможности ящика {@link #FEATURE_CAN_EMPTY} | {@link #FEATURE_CAN_REFILL} |...
     */
    @SerializedName(value = "features")
    private final int features;

    /**
     * Минимально необходимый баланс в ящике
     */
    @SerializedName(value = "minimumFilling")
    private final double minimumFilling;

    /**
     * Точность выдачи (количество купюр допустимой для выдачи недостачи)
     */
    @SerializedName(value = "dispensingAccuracy")
    private final int dispensingAccuracy;

    /**
     * The three-argument form sets minimumFilling and dispensingAccuracy to 0.
     */
    public BoxInfo(int type, int capacity, int features) {
        this(type, capacity, features, 0, 0);
    }

    /**
     * @param type       Тип ящика
     * @param capacity   Вместимость ящика
     * @param features   Возможности ящика
     * @param minimumFilling     Минимально необходимый баланс
     * @param dispensingAccuracy Точность выдачи
     */
    public BoxInfo(int type, int capacity, int features,
                   double minimumFilling, int dispensingAccuracy) {
        // Type must be one of 0..5 and capacity 1..5000, otherwise IllegalArgumentException;
        // features, minimumFilling and dispensingAccuracy are stored unchecked, so negatives are
        // accepted.
        if (type < TYPE_ACC_MAIN || type > TYPE_DISP_JAMM) {
            throw new IllegalArgumentException("Type must be in range 0..5");
        }
        if (capacity <= 0 || capacity > 5000) {
            throw new IllegalArgumentException("Capacity must be in range 1..5000");
        }
        this.type = type;
        this.capacity = capacity;
        this.features = features;
        this.minimumFilling = minimumFilling;
        this.dispensingAccuracy = dispensingAccuracy;
    }

    public int getType() {
        return type;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getFeatures() {
        return features;
    }

    public double getMinimumFilling() {
        return minimumFilling;
    }

    public int getDispensingAccuracy() {
        return dispensingAccuracy;
    }

    /**
     * True when any bit of the argument is set in features: with features 0x0003, querying
     * FEATURE_CAN_REFILL (0x0002) gives true, querying 0x0044 gives false, and a zero argument
     * always gives false.
     */
    public boolean isFeatureSupport(int feature) {
        return (features & feature) != 0;
    }


    /**
     * Numbers print as stored; type and features appear as names produced by BoxDescriptions.
     */
    @Override
    public String toString() {
        return "BoxInfo{" +
                "type=" + BoxDescriptions.typeName(type) +
                ", capacity=" + capacity +
                ", features=" + BoxDescriptions.featureNames(features) +
                ", minimumFilling=" + minimumFilling +
                ", dispensingAccuracy=" + dispensingAccuracy +
                '}';
    }
}
