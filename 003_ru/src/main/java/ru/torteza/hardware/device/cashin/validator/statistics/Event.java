package ru.torteza.hardware.device.cashin.validator.statistics;

/**
 * Events of a cash or coin acceptor that the statistics count
 */
public enum Event {
    Insert,
    ProgramReject,
    OpticErrorReject,
    TransportErrorReject,
    CommonReject
}
