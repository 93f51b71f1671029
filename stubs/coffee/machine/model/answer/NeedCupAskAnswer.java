package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * Whether the customer is to be asked about a cup.
 */
public class NeedCupAskAnswer extends Answer {

    private final boolean needCupAsks;

    public NeedCupAskAnswer(boolean needCupAsks) {
        super(0);
        this.needCupAsks = needCupAsks;
    }

    public boolean needCupAsks() {
        return needCupAsks;
    }
}
