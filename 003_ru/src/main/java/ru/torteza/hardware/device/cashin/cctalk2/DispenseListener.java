package ru.torteza.hardware.device.cashin.cctalk2;

/**
 * dispenseFromTube calls this once per observed drop in a tube count, and only with a count above
 * zero.
 */
interface DispenseListener {
    /**
     * Уведомить о выдаче заданного количества единиц из текущей заначки.
     *
     * @param count Количество выданных монет.
     */
    void onDispensed(int count);
}
