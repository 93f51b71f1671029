package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: the answer to a request to make a drink.
 */
public class PrepareDrinkAnswer extends Answer {

    public PrepareDrinkAnswer(int blockCode) {
        super(blockCode);
    }
}
