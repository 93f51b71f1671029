package ru.torteza.hdw.dev.acceptor;

/**
 * Управление устройством приёма; {@link AcceptorControl} добавляет к нему активацию.
 */
public interface DeviceControl {
}
