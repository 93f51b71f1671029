/*
 * Immutable pairing of a ScreenSequence with an int index; both are fixed at construction, have
 * only getters, and toString prints both.
 */
package ru.torteza.module.input.form;

import ru.torteza.input.model.field.ScreenSequence;

public final class ScreenPos
{
    private final ScreenSequence sequence;
    private final int index;

    public ScreenPos(ScreenSequence sequence, int index)
    {
        this.sequence = sequence;
        this.index = index;
    }

    public final int getIndex()
    {
        return index;
    }

    public final ScreenSequence getSequence()
    {
        return sequence;
    }

    @Override()
    public final String toString()
    {
        return "ScreenPos{" + "sequence=" + sequence + ", index=" + index + '}';
    }
    
    
}
