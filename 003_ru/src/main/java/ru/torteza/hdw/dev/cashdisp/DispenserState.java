/*
 * Device state for dispensers that always passes the fixed value 0x0010 to DeviceState together
 * with a state number and, optionally, flags.
 */
package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.hdw.handling.DeviceState;

public final class DispenserState extends DeviceState
{

    private static int STATE_ONE = 1;
    private static int STATE_TWO = 2;
    private static int STATE_THREE = 3;

    private static int FLAG_ONE = 1;
    private static int FLAG_TWO = 2;
    private static int FLAG_FOUR = 4;

    private DispenserState(int state)
    {
        // Both constructors pass the same value 0x0010, so every instance shares it.
        super((short) 0x0010, state);
    }

    private DispenserState(int state, int flags)
    {
        super((short) 0x0010, state, flags);
    }

}
