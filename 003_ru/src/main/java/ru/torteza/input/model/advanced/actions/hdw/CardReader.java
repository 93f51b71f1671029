/*
 * Card reader operations, plus the context key and integer codes for card state: absent is 1,
 * inserted 2, captured 3.
 */
package ru.torteza.input.model.advanced.actions.hdw;

public interface CardReader {
    public String CARD_STATE_KEY = "#card_state";
    public int CARD_ABSENT = 1;
    public int CARD_INSERTED = 2;
    public int CARD_CAPTURED = 3;

    void enable() throws HardwareException;
    void disable() throws HardwareException;
    void eject() throws HardwareException;
    void release() throws HardwareException;
    String readTrack(int trackNo) throws HardwareException;
}
