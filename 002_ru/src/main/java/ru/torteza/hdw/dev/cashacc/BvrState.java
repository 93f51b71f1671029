/*
 * Device state for a bill validator: the state codes are passed to DeviceState, and the optional
 * flags carry extra markers such as FLAG_POSSIBLE_JAMM.
 */
package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hdw.handling.DeviceState;

public class BvrState extends DeviceState {
    public static final int STATE_STACK_OVERFLOW = 1;

    public static final int STATE_STACK_OUT = 2;

    public static final int STATE_JAMM_IN_HEAD = 3;

    public static final int STATE_JAMM_IN_STACK = 4;

    public static final int STATE_STACK_MOTOR_ERROR = 5;

    public static final int STATE_TRANSPORT_MOTOR_ERROR = 6;

    public static final int STATE_ALIGN_MOTOR_ERROR = 7;

    public static final int STATE_INIT_STACK_ERROR = 8;

    public static final int STATE_OPTIC_CANAL_ERROR = 9;

    public static final int STATE_MAG_CANAL_ERROR = 10;

    public static final int STATE_CAP_CANAL_ERROR = 11;

    public static final int STATE_ROM_ERROR = 12;

    /**
     * The state codes skip 13; they run from 1 to 12, then 14 and 15.
     */
    public static final int STATE_FRAUD_DETECTED = 14;

    public static final int STATE_RECYCLER_ERROR = 15;

    /**
     * Flag bit given through the two-argument constructor, separate from the state code.
     */
    public static final int FLAG_POSSIBLE_JAMM = 1;

    public BvrState(int state) {
        // Both constructors give DeviceState the same fixed first value, 3, so every BvrState
        // shares it and differs only in state and flags.
        super((short) 3, state);
    }

    public BvrState(int state, int flags) {
        super((short) 3, state, flags);
    }
}
