package ru.torteza.hdw.dev.cvd.machine;

/**
 * The machine cannot take a job.
 */
public class DispenserMachineException extends Exception {

    public DispenserMachineException(String message) {
        super(message);
    }

    public DispenserMachineException(Throwable cause) {
        super(cause);
    }
}
