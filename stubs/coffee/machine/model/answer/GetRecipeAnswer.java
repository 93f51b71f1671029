package coffee.machine.model.answer;

import java.util.List;

import coffee.machine.model.Ingredient;

/**
 * Stand-in for the coffee machine vendor API: the recipe of one drink.
 */
public class GetRecipeAnswer extends Answer {
    private final int drink;
    private final String nameDrink;
    private final String fullNameDrink;
    private final double cost;
    private final boolean needSugar;
    private final int toppingNo;
    private final List<Ingredient> ingredients;

    public GetRecipeAnswer(int blockCode, int drink, String nameDrink, String fullNameDrink, double cost,
            boolean needSugar, int toppingNo, List<Ingredient> ingredients) {
        super(blockCode);
        this.drink = drink;
        this.nameDrink = nameDrink;
        this.fullNameDrink = fullNameDrink;
        this.cost = cost;
        this.needSugar = needSugar;
        this.toppingNo = toppingNo;
        this.ingredients = ingredients;
    }

    public int getDrink() {
        return drink;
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

    public int getToppingNo() {
        return toppingNo;
    }

    public List<Ingredient> getIngredients() {
        return ingredients;
    }
}
