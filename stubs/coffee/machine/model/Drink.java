package coffee.machine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import coffee.machine.model.answer.GetRecipeAnswer;

/**
 * Stand-in for the coffee machine vendor API: a drink read from its recipe, with the buyer's
 * choices (sugar, cup, topping) and whether the machine can make it now.
 */
public class Drink implements Serializable {
    private final int number;
    private final String nameDrink;
    private final String fullNameDrink;
    private final double cost;
    private final boolean needSugar;
    private final int toppingNoByRecipe;
    private final List<Ingredient> ingredients;
    private int sugar;
    private boolean needCup = true;
    private int addToppingNo;
    private transient Topping addTopping;
    private boolean available;

    public Drink(GetRecipeAnswer answer) {
        this.number = answer.getDrink();
        this.nameDrink = answer.getNameDrink();
        this.fullNameDrink = answer.getFullNameDrink();
        this.cost = answer.getCost();
        this.needSugar = answer.isNeedSugar();
        this.toppingNoByRecipe = answer.getToppingNo();
        this.ingredients = answer.getIngredients() == null
                ? new ArrayList<Ingredient>() : new ArrayList<>(answer.getIngredients());
    }

    public int getId() {
        return number;
    }

    public int getNumber() {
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

    public int getToppingNoByRecipe() {
        return toppingNoByRecipe;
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

    public boolean isNeedCup() {
        return needCup;
    }

    public void setNeedCup(boolean needCup) {
        this.needCup = needCup;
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

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "Drink{number=" + number + ", nameDrink=" + nameDrink + ", cost=" + cost + ", sugar=" + sugar
                + ", needCup=" + needCup + ", addToppingNo=" + addToppingNo + ", available=" + available
                + ", ingredients=" + ingredients + '}';
    }
}
