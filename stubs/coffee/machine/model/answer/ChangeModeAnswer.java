package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * The answer to a mode change: the mode the machine is in afterwards.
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
