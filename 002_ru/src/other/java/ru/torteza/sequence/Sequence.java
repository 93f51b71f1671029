/*
 * Named integer counter that can be advanced, read, or set; advancing and setting may fail with
 * SequenceException.
 */
package ru.torteza.sequence;

public interface Sequence {

    int next() throws SequenceException;

    int current();

    void setCurrent(int value) throws SequenceException;

}
