package coffee.machine.model;

import java.io.Serializable;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * One ingredient of a recipe: the container it is taken from and the amount.
 */
public class Ingredient implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final double amount;

    public Ingredient(int id, double amount) {
        this.id = id;
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return id + ":" + amount;
    }
}
