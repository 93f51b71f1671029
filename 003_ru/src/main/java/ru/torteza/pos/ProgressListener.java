package ru.torteza.pos;

/**
 * Receives the POS operation steps.
 */
public interface ProgressListener {

    /**
     * Milestone values for onProgress; implicitly public static final.
     */
    int STEP_1 = 1;

    int STEP_2 = 2;

    int STEP_3 = 3;

    /**
     * The event about current POS operation step.
     *
     * @param milestone
     */
    void onProgress(int milestone);
}
