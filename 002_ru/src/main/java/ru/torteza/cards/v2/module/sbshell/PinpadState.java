/*
 * Pinpad states; only Ready makes the module manager report itself ready.
 */
package ru.torteza.cards.v2.module.sbshell;

public enum PinpadState {
    Ready, 
    Busy, 
    Checking;
}
