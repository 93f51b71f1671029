/*
 * Callback that receives one CashUnit per call.
 */
package ru.torteza.hardware.device.cashin;

import ru.torteza.cash.unit.CashUnit;

public interface CashUnitListener {

    void accept(CashUnit unit);
}
