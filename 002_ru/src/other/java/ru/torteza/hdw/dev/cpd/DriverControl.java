package ru.torteza.hdw.dev.cpd;

/**
 * the control for the driver. Can be used by the operations
 */
public interface DriverControl
{
    /**
     * Zero-based note indices for addNote. NOTE_1 = 0 is the first note of the operation and
     * NOTE_4 = 3 is the fourth.
     */
    public static final int NOTE_1 = 0;
    public static final int NOTE_2 = 1;
    public static final int NOTE_3 = 2;
    public static final int NOTE_4 = 3;

    /**
     * the Enum for marked the added note
     */
    public static enum Type
    {

        /**
         * a normal note
         */
        NORMAL,
        /**
         * the fraudulent note
         */
        FRAUD,
        /**
         * the protected note
         */
        PROTECTED
    }

    /**
     * add a note to the disposition.
     * Can be used a NOTE_1 - for 1st note of the operation and NOTE_2 for second note.
     * NOTE_3 - for 3d note and NOTE_4 for fourth note
     *
     * @param index the index of the note
     * @param type the type of the added note
     */
    public void addNote(int index, Type type);

    /**
     * stack out notes on always device, after that if any have waited of first (1st) note will stacked in
     */
    public void doStackOut();

    /**
     * jamming the notes in the path
     */
    public void doJamm();

    /**
     * recovering the jammed notes
     */
    public void doRecover();
}
