package ru.torteza.locker2.impl;

import java.util.Properties;

import ru.torteza.io.PortOpener;
import ru.torteza.io.WrongPortFormatException;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerCreatingException;

/**
 * Builds the locker of one kind of board (found through ServiceLoader and chosen by
 * {@link #getImplementationName()}) from the locker's properties: "boards" (count, default 1),
 * "board.ids" (comma separated, default 0, 1, ...), "controller.base" (default 0),
 * "poll.interval" (ms, default 1000), "port" (the serial port of the boards) or "port.N" (the port of
 * board N when each board has its own).
 */
public abstract class AbstractImplementationFactory {

    public abstract String getImplementationName();

    public abstract Locker createLocker(Properties properties) throws LockerCreatingException;

    protected int getBoardCount(Properties properties) {
        int count = Integer.parseInt(properties.getProperty("boards", "1").trim());
        if (count <= 0) throw new NumberFormatException("Board count must be positive: " + count);
        return count;
    }

    /**
     * @return the id of each board, as many as the board count
     */
    protected int[] getBoardIds(Properties properties) {
        int count = getBoardCount(properties);
        String ids = properties.getProperty("board.ids");
        int[] result = new int[count];
        if (ids == null) {
            for (int c = 0; c < count; c++) result[c] = c;
            return result;
        }
        String[] parts = ids.split(",");
        if (parts.length < count) throw new NumberFormatException("Board ids are fewer than boards: " + ids);
        for (int c = 0; c < count; c++) result[c] = Integer.parseInt(parts[c].trim());
        return result;
    }

    protected int getControllerBase(Properties properties) {
        return Integer.parseInt(properties.getProperty("controller.base", "0").trim());
    }

    protected SerialPort openPort(Properties properties, SerialParams params) throws LockerCreatingException {
        return open(properties, "port", params);
    }

    protected SerialPort openBoardPort(Properties properties, int board, SerialParams params) throws LockerCreatingException {
        return open(properties, "port." + board, params);
    }

    private static SerialPort open(Properties properties, String key, SerialParams params) throws LockerCreatingException {
        String port = properties.getProperty(key);
        if (port == null) throw new LockerCreatingException("Property '" + key + "' is not found");
        try {
            return PortOpener.open(port.trim(), params);
        } catch (WrongPortFormatException e) {
            throw new LockerCreatingException(e);
        }
    }

    protected LockerConfig getLockerConfig(Properties properties) {
        return new LockerConfig(Long.parseLong(properties.getProperty("poll.interval", "1000").trim()));
    }
}
