package coffee.machine.model;

/**
 * Stand-in for the coffee machine vendor API: one ingredient of a recipe and its amount.
 */
public class Ingredient {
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
        return "Ingredient{id=" + id + ", amount=" + amount + '}';
    }
}
