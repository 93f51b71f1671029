package ru.torteza.hardware.device.cdm.f56.response.data;

/**
 * Данные кассеты, формируемые при запросе информации о устройстве или о кассетах
 *
 */
public class CasseteData {
    private final int billLenMin;
    private final int billLenMax;
    private final int billThick;
    private final int statusChangeCount;
    private final int denomValue;
    private final boolean nearEndBills;
    private final boolean boxDrownOut;
    //No full and empty
    public CasseteData(int registerValue, int billLenMin, int billLenMax, int billThick, int statusChangeCount) {
        // The low nibble gives 0..15. For example, 0x93 yields denomValue 3, nearEndBills true
        // (bit 7) and boxDrownOut true (bit 4).
        this.denomValue = registerValue & 0x0F;
        nearEndBills = (registerValue & 0x80) != 0;
        boxDrownOut =(registerValue & 0x10) != 0;
        this.billLenMin = billLenMin;
        this.billLenMax = billLenMax;
        this.billThick = billThick;
        this.statusChangeCount = statusChangeCount;
    }


    /**
     * Минимальная длина банкноты
     */
    public int getBillLenMin() {
        return billLenMin;
    }

    /**Максимальная длина банкноты**/
    public int getBillLenMax() {
        return billLenMax;
    }

    /**Толщина банкноты**/
    public int getBillThick() {
        return billThick;
    }


    /**количество загрузок касеты**/
    public int getStatusChangeCount() {
        return statusChangeCount;
    }

    /**номинал, на который сконфигурирована касета**/
    public int getDenomValue() {
        return denomValue;
    }

    /**флаг на исходе ли обьем касеты**/
    public boolean isNearEndBills() {
        return nearEndBills;
    }

    /**Флаг извлечённой кассеты**/
    public boolean isBoxDrownOut() {
        return boxDrownOut;
    }


    /**
     * Prints the decoded register fields, not the raw registerValue.
     */
    @Override
    public String toString() {
        return "CasseteData{" +
                "registerValue{" +
                "denomValue=" + denomValue +
                ", nearEndBills=" + nearEndBills +
                ", boxDrownOut=" + boxDrownOut +
                "}, billLenMin=" + billLenMin +
                ", billLenMax=" + billLenMax +
                ", billThick=" + billThick +
                ", statusChangeCount=" + statusChangeCount +
                '}';
    }
}
