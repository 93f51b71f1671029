package ru.torteza.locker2.impl.vc;

import java.util.Set;

/**
 * One locker board.
 */
public interface Controller {

    int getBoardId();

    /**
     * @return the lines that opened, or null when the board could not be asked
     */
    Set<Integer> openLines(Set<Integer> lines);

    /**
     * @return the lines the board reports (open lines, or closed ones for an inverted locker), or
     * null when the read failed
     */
    Set<Integer> readStatus();

    boolean isAlive();

    /**
     * Lights the given lines of the board.
     */
    void setLines(Set<Integer> lines);
}
