package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: the answer to a mode change, with the mode the
 * machine is in afterwards.
 */
public class ChangeModeAnswer extends Answer {
    private final int mode;

    public ChangeModeAnswer(int blockCode, int mode) {
        super(blockCode);
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
