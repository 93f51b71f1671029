package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API (not available here): base of the machine's answers,
 * each carrying the block code the machine returned (0: no block).
 */
public class Answer {
    private final int blockCode;

    public Answer(int blockCode) {
        this.blockCode = blockCode;
    }

    public int getBlockCode() {
        return blockCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{blockCode=" + blockCode + '}';
    }
}
