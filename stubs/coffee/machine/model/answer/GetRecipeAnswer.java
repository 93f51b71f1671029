package coffee.machine.model.answer;

import java.util.Map;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * A drink's recipe: number, names, price, default sugar, topping and ingredient amounts by
 * container.
 */
public class GetRecipeAnswer extends Answer {

    private final int drink;
    private final String name;
    private final String fullName;
    private final double cost;
    private final int sugar;
    private final boolean needSugar;
    private final int toppingNo;
    private final Map<Integer, Double> ingredients;

    public GetRecipeAnswer(int blockCode, int drink, String name, String fullName, double cost, int sugar,
            boolean needSugar, int toppingNo, Map<Integer, Double> ingredients) {
        super(blockCode);
        this.drink = drink;
        this.name = name;
        this.fullName = fullName;
        this.cost = cost;
        this.sugar = sugar;
        this.needSugar = needSugar;
        this.toppingNo = toppingNo;
        this.ingredients = ingredients;
    }

    public int getDrink() {
        return drink;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public double getCost() {
        return cost;
    }

    public int getSugar() {
        return sugar;
    }

    public boolean isNeedSugar() {
        return needSugar;
    }

    public int getToppingNo() {
        return toppingNo;
    }

    public Map<Integer, Double> getIngredients() {
        return ingredients;
    }
}
