package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;

/**
 * The listener for the extra acceptor (ACC) events
 */
public interface ExtraAcceptorListener
{

    /**
     * the extra acceptor have recognized the denomination
     * 
     * @param d the recognized Denomination
     */
    public void onExtraDenomination(Denomination d);
}
