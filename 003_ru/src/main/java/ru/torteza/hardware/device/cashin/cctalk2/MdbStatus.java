/*
 * Value holding a status code with a bill id and a routing value. Equality and hashing use the
 * status code alone, so two instances with different bill data still compare equal. Instances come
 * from the public no-argument constructor, with all fields zero, or from the private constructors.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

/**
 * Статусы устройства-модуля.
 */
public final class MdbStatus {
    /**
     * Код статуса.
     */
    private static int stateZero = 0;
    private static int stateOne = 1;
    private static int stateTwo = 2;
    private static int stateThree = 3;
    private static int stateFour = 4;
    //Полученный статус
    private int statusCode;
    /**
     * ID банкноты.
     */
    private int billId;
    /**
     * Подстатус.
     */
    private int billRouting;
    /**
     * Shared instances that each carry only a status code, leaving bill id and routing at zero.
     */
    private static MdbStatus statusSlot0 = new MdbStatus(0x0B);
    private static MdbStatus statusSlot1 = new MdbStatus(0x0A);
    private static MdbStatus statusSlot2 = new MdbStatus(0x09);
    private static MdbStatus statusSlot3 = new MdbStatus(0x08);
    private static MdbStatus statusSlot4 = new MdbStatus(0x07);
    private static MdbStatus statusSlot5 = new MdbStatus(0x06);
    private static MdbStatus statusSlot6 = new MdbStatus(0x05);
    private static MdbStatus statusSlot7 = new MdbStatus(0x04);
    private static MdbStatus statusSlot8 = new MdbStatus(0x03);
    private static MdbStatus statusSlot9 = new MdbStatus(0x02);
    private static MdbStatus statusSlot10 = new MdbStatus(0x01);
    private static MdbStatus statusSlot11 = new MdbStatus(0x00);
    private static MdbStatus statusSlot12 = new MdbStatus(0x80);

    public MdbStatus() {
    }

    /**
     * Конструктор с кодом статуса
     *
     * @param statusCode статус устройства
     */
    private MdbStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Stores all three values as given. Apart from toString(), they are read only through private
     * getters.
     */
    private MdbStatus(int statusCode, int idBill, int billRouting) {
        this.statusCode = statusCode;
        this.billId = idBill;
        this.billRouting = billRouting;
    }

    /**
     * Получить ID банкноты
     *
     * @return ID банкноты
     */
    private int getBillId() {
        return billId;
    }

    /**
     * Получить подстатус
     *
     * @return подстатус
     */
    private int getBillRouting() {
        return billRouting;
    }

    /**
     * Получить код
     *
     * @return Код полученный при запросе статуса
     */
    private int getStatusCode() {
        return statusCode;
    }

    /**
     * Built from statusCode alone so it stays consistent with equals(), which ignores billId and
     * billRouting.
     */
    @Override
    public final int hashCode() {
        int hash = 3;
        hash = 29 * hash + this.statusCode;
        return hash;
    }

    @Override
    public final boolean equals(final Object obj) {
        // No identity shortcut is taken; the same object still passes because its class and code
        // match.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MdbStatus other = (MdbStatus) obj;
        if (this.statusCode != other.statusCode) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Prints billId under the label idBill and billRouting under substatus.
        return "MDBStatus{" +
                "statusCode=" + statusCode +
                ", idBill=" + billId +
                ", substatus=" + billRouting +
                '}';
    }

}
