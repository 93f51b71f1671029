package coffee.machine.model;

import coffee.machine.model.answer.ToppingAnswer;

/**
 * Stand-in for the coffee machine vendor API: a topping that can be added to a drink.
 */
public class Topping {
    private final int id;
    private final String name;

    public Topping(ToppingAnswer answer) {
        this.id = answer.getId();
        this.name = answer.getName();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Topping{id=" + id + ", name=" + name + '}';
    }
}
