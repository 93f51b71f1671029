/*
 * Dispenser options type with no fields, so every instance carries the same settings.
 */
package ru.torteza.hdw.dev.cashdisp;

public final class BillDispenserOptions
{

}
