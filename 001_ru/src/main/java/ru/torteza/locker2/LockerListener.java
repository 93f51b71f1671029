package ru.torteza.locker2;

import ru.ralriro.model.locker.controller.ControllerLinesState;

public interface LockerListener {

    /**
     * The open lines of one controller changed.
     */
    void onStateChanged(ControllerLinesState state);
}
