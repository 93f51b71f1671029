package coffee.machine.model.answer;

/**
 * Stand-in for the coffee machine vendor API: one topping (id 0 or below: no topping).
 */
public class ToppingAnswer extends Answer {
    private final int id;
    private final String name;

    public ToppingAnswer(int blockCode, int id, String name) {
        super(blockCode);
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
