package ru.torteza.pincode;

/**
 * PINPad вылечел, отключён при нажатии, или ещё что-то ужасное.
 */
public class PinpadMalfunctionException extends Exception{

}
