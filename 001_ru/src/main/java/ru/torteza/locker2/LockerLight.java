/*
 * Identifies one light by block and number, compared and ordered like CellAddress;
 * LockerImpl.setLights groups lights by block to hand each board its set.
 */
package ru.torteza.locker2;

import java.util.Objects;

/**
 * A cell light: the block (board) and the cell number (line) on it.
 */
public class LockerLight implements Comparable<LockerLight> {

    private final int block;
    private final int number;

    /**
     * No range check here: LockerImpl.setLights logs and drops a light whose block is no board,
     * and passes the number on unchecked.
     */
    public LockerLight(int block, int number) {
        this.block = block;
        this.number = number;
    }

    public int getBlock() {
        return block;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public int compareTo(LockerLight o) {
        // Block first, then number, so 0:7 sorts before 1:0.
        return block != o.block ? Integer.compare(block, o.block) : Integer.compare(number, o.number);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LockerLight)) return false;
        LockerLight other = (LockerLight) o;
        return block == other.block && number == other.number;
    }

    @Override
    public int hashCode() {
        return Objects.hash(block, number);
    }

    @Override
    public String toString() {
        return block + ":" + number;
    }
}
