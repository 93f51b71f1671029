package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hardware.currency.Denomination;

/**
 * Tells a recycling acceptor how many notes of a denomination its payout store may keep.
 */
public interface PayoutModuleManager {

    int getMaxCount(Denomination denomination);
}
