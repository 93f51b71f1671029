package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * The answer to a request to make a drink.
 */
public class PrepareDrinkAnswer extends Answer {

    public PrepareDrinkAnswer(int blockCode) {
        super(blockCode);
    }
}
