package coffee.machine.model;

import java.io.Serializable;

import coffee.machine.model.answer.ToppingAnswer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * A topping that can be added to a drink.
 */
public class Topping implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final double cost;

    /**
     * No topping: id 0, no name, no price.
     */
    public Topping() {
        this.id = 0;
        this.name = null;
        this.cost = 0;
    }

    public Topping(ToppingAnswer answer) {
        this.id = answer.getId();
        this.name = answer.getName();
        this.cost = answer.getCost();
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

    @Override
    public String toString() {
        return name;
    }
}
