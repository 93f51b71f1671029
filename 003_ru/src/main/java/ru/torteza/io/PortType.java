package ru.torteza.io;

/**
 * Kind of a port, as PortScanner finds it from the port's name.
 */
public enum PortType {

    SerialPort, ParallelPort, UsbPort
}
