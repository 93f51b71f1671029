package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Whether a drink can be made now: the block code, one flag per container (1 = short) and the
 * state of the mixer dispenser.
 */
public class IsReadyForPrepareAnswer extends Answer {

    private final int[] arrayAnswer;
    private final int statusDispenserMix;

    public IsReadyForPrepareAnswer(int blockCode, int[] arrayAnswer, int statusDispenserMix) {
        super(blockCode);
        this.arrayAnswer = arrayAnswer;
        this.statusDispenserMix = statusDispenserMix;
    }

    public int[] getArrayAnswer() {
        return arrayAnswer;
    }

    public int getStatusDispenserMix() {
        return statusDispenserMix;
    }
}
