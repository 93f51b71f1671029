/*
 * Identifies a cell by board index and line number; it keys open jobs and their results, and its
 * ordering sorts the TreeSet and TreeMap that hold cells.
 */
package ru.torteza.locker2;

import java.util.Objects;

/**
 * A locker cell: the board (its place among the locker's controllers) and the line on the board.
 */
public class CellAddress implements Comparable<CellAddress> {

    private final int board;
    private final int line;

    /**
     * Only negative values are rejected here; a board or line past the locker's size is refused
     * later by LockerImpl.addJob.
     */
    public CellAddress(int board, int line) {
        if (board < 0) throw new IllegalArgumentException("Board is negative: " + board);
        if (line < 0) throw new IllegalArgumentException("Line is negative: " + line);
        this.board = board;
        this.line = line;
    }

    public int getBoard() {
        return board;
    }

    public int getLine() {
        return line;
    }

    @Override
    public int compareTo(CellAddress o) {
        // Orders by board, then by line, so 0:23 sorts before 1:0.
        return board != o.board ? Integer.compare(board, o.board) : Integer.compare(line, o.line);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CellAddress)) return false;
        CellAddress other = (CellAddress) o;
        return board == other.board && line == other.line;
    }

    @Override
    public int hashCode() {
        return Objects.hash(board, line);
    }

    @Override
    public String toString() {
        return board + ":" + line;
    }
}
