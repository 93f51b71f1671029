package coffee.machine.model.answer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * A topping: id (0 when there is none), name and price.
 */
public class ToppingAnswer extends Answer {

    private final int id;
    private final String name;
    private final double cost;

    public ToppingAnswer(int id, String name, double cost) {
        super(0);
        this.id = id;
        this.name = name;
        this.cost = cost;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getCost() {
        return cost;
    }
}
