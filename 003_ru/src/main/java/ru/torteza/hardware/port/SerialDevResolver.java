/*
 * Accepts only paths under /dev/serial, returning them unchanged, and returns null for anything
 * else.
 */
package ru.torteza.hardware.port;

public final class SerialDevResolver implements PortResolver {

    @Override
    public final String resolve(String path) {
        if (path.startsWith("/dev/serial")) {
            return path;
        }
        return null;
    }

}
