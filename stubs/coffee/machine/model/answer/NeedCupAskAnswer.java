package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: whether the buyer is to be asked about a cup.
 */
public class NeedCupAskAnswer extends Answer {
    private final boolean needCupAsks;

    public NeedCupAskAnswer(int blockCode, boolean needCupAsks) {
        super(blockCode);
        this.needCupAsks = needCupAsks;
    }

    public boolean needCupAsks() {
        return needCupAsks;
    }
}
