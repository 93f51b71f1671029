package coffee.machine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import coffee.machine.model.answer.GetRecipeAnswer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * A drink built from its recipe, with the customer's choices (sugar, topping, cup; no topping
 * until one is chosen) and whether the machine can make it now.
 */
public class Drink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int number;
    private final String nameDrink;
    private final String fullNameDrink;
    private final double cost;
    private final boolean needSugar;
    private final int toppingNoByRecipe;
    private final List<Ingredient> ingredients = new ArrayList<Ingredient>();
    private int sugar;
    private int addToppingNo;
    private Topping addTopping = new Topping();
    private boolean needCup = true;
    private boolean available;

    public Drink(GetRecipeAnswer answer) {
        this.number = answer.getDrink();
        this.nameDrink = answer.getName();
        this.fullNameDrink = answer.getFullName() != null ? answer.getFullName() : answer.getName();
        this.cost = answer.getCost();
        this.sugar = answer.getSugar();
        this.needSugar = answer.isNeedSugar();
        this.toppingNoByRecipe = answer.getToppingNo();
        this.addToppingNo = answer.getToppingNo();
        if (answer.getIngredients() != null) {
            for (Map.Entry<Integer, Double> e : answer.getIngredients().entrySet()) {
                ingredients.add(new Ingredient(e.getKey(), e.getValue()));
            }
        }
    }

    public int getNumber() {
        return number;
    }

    public int getId() {
        return number;
    }

    public String getNameDrink() {
        return nameDrink;
    }

    public String getFullNameDrink() {
        return fullNameDrink;
    }

    public double getCost() {
        return cost;
    }

    public boolean isNeedSugar() {
        return needSugar;
    }

    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    public int getSugar() {
        return sugar;
    }

    public void setSugar(int sugar) {
        this.sugar = sugar;
    }

    public int getToppingNoByRecipe() {
        return toppingNoByRecipe;
    }

    public int getAddToppingNo() {
        return addToppingNo;
    }

    public void setAddToppingNo(int addToppingNo) {
        this.addToppingNo = addToppingNo;
    }

    public Topping getAddTopping() {
        return addTopping;
    }

    public void setAddTopping(Topping addTopping) {
        this.addTopping = addTopping;
    }

    public boolean isNeedCup() {
        return needCup;
    }

    public void setNeedCup(boolean needCup) {
        this.needCup = needCup;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "Drink[" + number + " " + nameDrink + " " + cost + (available ? "" : " n/a") + "]";
    }
}
