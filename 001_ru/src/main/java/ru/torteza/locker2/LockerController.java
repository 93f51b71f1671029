package ru.torteza.locker2;

/**
 * Takes cell-opening jobs; they run one after another.
 */
public interface LockerController {

    void addJob(OpenJob job) throws TortezaLockerException;
}
