package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * An answer of the machine: the block code (0 is done; 100 ends the recipe list; 101 unknown
 * drink; 104 an ingredient is short; 105 the machine is not selling).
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
        return getClass().getSimpleName() + "[block=" + blockCode + "]";
    }
}
