/*
 * Gives a box a logical address made of device class, device number and box number, each
 * range-checked on construction. Equality, hashCode and compareTo all use the same three fields in
 * the same order, so ordering agrees with equality.
 */
package ru.torteza.storage.cash;

import java.io.Serializable;

/**
 * Идентификатор (логический) кассеты
 */
public class BoxId
        implements Serializable, Comparable<BoxId> {

    /** Кассета с индексом 0 */
    public static final short BOX_0 = 0b000;
    /** Кассета с индексом 1 */
    public static final short BOX_1 = 0b001;
    /** Кассета с индексом 2 */
    public static final short BOX_2 = 0b010;
    /** Кассета с индексом 3 */
    public static final short BOX_3 = 0b011;
    /** Кассета с индексом 4 */
    public static final short BOX_4 = 0b100;
    /** Кассета с индексом 5 */
    public static final short BOX_5 = 0b101;
    /** Кассета с индексом 6 */
    public static final short BOX_6 = 0b110;
    /** Кассета с индексом 7 */
    public static final short BOX_7 = 0b111;
    /** Кассета с индексом 8 */
    public static final short BOX_8 = 0b1000;

    private static final long serialVersionUID = 1L;

    private final short deviceClass;

    private final short deviceNumber;

    private final short boxNumber;

    /**
     * Short form for a box on device number 0.
     */
    public BoxId(short deviceClass, short boxNumber) {
        this(deviceClass, (short) 0, boxNumber);
    }

    /**
     * Конструктор
     *
     * @param deviceClass  Класс устройства
     * @param deviceNumber Номер устройства
     * @param boxNumber    Номер (индекс) кассеты
     */
    public BoxId(short deviceClass, short deviceNumber, short boxNumber) {
        // Both bounds are inclusive: 0 and 200 are accepted, while -1 and 201 throw.
        if (deviceClass < 0 || deviceClass > 200) {
            throw new IllegalArgumentException("Device class must be in range[0..200]");
        }
        // Only device numbers 0 through 5 are allowed.
        if (deviceNumber < 0 || deviceNumber > 5) {
            throw new IllegalArgumentException("Device number must be in range[0..5]");
        }
        // The box number is validated by Boxes.checkBoxId before any field is assigned, so a
        // rejected id leaves no partly built object.
        Boxes.checkBoxId(boxNumber);
        this.deviceClass = deviceClass;
        this.deviceNumber = deviceNumber;
        this.boxNumber = boxNumber;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public short getDeviceNumber() {
        return deviceNumber;
    }

    public short getBoxNumber() {
        return boxNumber;
    }

    @Override
    public String toString() {
        return "BoxId{" +
                "deviceClass=" + deviceClass +
                ", deviceNumber=" + deviceNumber +
                ", boxNumber=" + boxNumber +
                '}';
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 3;
        // Example: for (class 1, device 0, box 2), the result goes 31*3+1=94, then 31*94+0=2914,
        // then 31*2914+2=90336.
        result = prime * result + deviceClass;
        result = prime * result + deviceNumber;
        result = prime * result + boxNumber;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because the exact class is compared, a subclass instance is never equal to a BoxId with
        // the same fields.
        if (getClass() != obj.getClass())
            return false;
        BoxId other = (BoxId) obj;
        if (deviceClass != other.deviceClass)
            return false;
        if (deviceNumber != other.deviceNumber)
            return false;
        if (boxNumber != other.boxNumber)
            return false;
        return true;
    }

    @Override
    public int compareTo(BoxId oth) {
        // Ids sort by device class first, then device number, then box number, so (1,0,8) comes
        // before (2,0,0). A null argument throws NullPointerException.
        if (deviceClass != oth.getDeviceClass())
            return Short.compare(deviceClass, oth.getDeviceClass());
        if (deviceNumber != oth.getDeviceNumber())
            return Short.compare(deviceNumber, oth.getDeviceNumber());
        if (boxNumber != oth.getBoxNumber())
            return Short.compare(boxNumber, oth.getBoxNumber());
        return 0;
    }

}
