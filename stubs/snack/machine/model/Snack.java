package snack.machine.model;

import java.io.Serializable;

/*
 * Stand-in for the snack machine vendor library (not available): one product of the machine,
 * with its slot id, name, price, stock and the count chosen for dispensing.
 */
public class Snack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String snackName;
    private final double cost;
    private int count;
    private int countToDispense;
    private boolean available;

    public Snack(int id, String snackName, double cost, int count) {
        this.id = id;
        this.snackName = snackName;
        this.cost = cost;
        this.count = count;
        this.available = count > 0;
    }

    public int getId() {
        return id;
    }

    public String getSnackName() {
        return snackName;
    }

    public double getCost() {
        return cost;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCountToDispense() {
        return countToDispense;
    }

    public void setCountToDispense(int countToDispense) {
        this.countToDispense = countToDispense;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "Snack[" + id + " " + snackName + " " + cost + " x" + count + "]";
    }
}
