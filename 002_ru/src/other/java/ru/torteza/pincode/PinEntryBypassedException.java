package ru.torteza.pincode;

/**
 * Юзверь проигнорировал "ввод пина" (отмена, пустой ввод)
 */
public class PinEntryBypassedException extends Exception{

}
