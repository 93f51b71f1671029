package ru.torteza.input.model.field.selector.custom;

import ru.torteza.input.model.field.ScreenSequence;

/**
 * Custom data of a selector item that opens its own screen sequence.
 */
public class SequenceCustomData extends CustomData<ScreenSequence> {

    private static final long serialVersionUID = 1L;

    public SequenceCustomData(ScreenSequence screenSequence) {
        this.data = screenSequence;
    }

    public ScreenSequence getScreenSequence() {
        return data;
    }
}
