package ru.torteza.fs.client;

/**
 * Which fiscal server client to use: the real one over HTTP, or the stand-in that keeps the
 * checks local.
 */
public enum ConnectorType {
    PRODUCTION,
    STUB
}
