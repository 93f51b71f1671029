package coffee.machine.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import coffee.machine.model.answer.Answer;
import coffee.machine.model.answer.ChangeModeAnswer;
import coffee.machine.model.answer.FullnessContainerAnswer;
import coffee.machine.model.answer.GetRecipeAnswer;
import coffee.machine.model.answer.IsReadyForPrepareAnswer;
import coffee.machine.model.answer.NeedCupAskAnswer;
import coffee.machine.model.answer.PrepareDrinkAnswer;
import coffee.machine.model.answer.StatusCMAnswer;
import coffee.machine.model.answer.ToppingAnswer;
import coffee.machine.model.answer.VersionDataAnswer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its network protocol are not
 * here). It opens no connection: the host and port are kept for the log only, and one machine in
 * memory answers every request from its state. The machine starts off (mode 0) with no recipes
 * and empty containers; addRecipe, addTopping and updateFullness load it, changeMode(4) puts it
 * into selling. Making a drink takes each ingredient's amount from its container.
 */
public class CoffeeMachineAPI {

    public static final int CONTAINERS = 12;

    private static final Map<Integer, GetRecipeAnswer> RECIPES = new TreeMap<Integer, GetRecipeAnswer>();
    private static final Map<Integer, ToppingAnswer> TOPPINGS = new HashMap<Integer, ToppingAnswer>();
    private static final double[] FULLNESS = new double[CONTAINERS];
    private static int mode;
    private static int countDrink;

    private final String host;
    private final int port;
    private boolean connected;

    public CoffeeMachineAPI(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static synchronized void addRecipe(GetRecipeAnswer recipe) {
        RECIPES.put(recipe.getDrink(), recipe);
    }

    public static synchronized void addTopping(ToppingAnswer topping) {
        TOPPINGS.put(topping.getId(), topping);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() throws IOException {
        connected = true;
    }

    private void check() throws IOException {
        if (!connected) {
            throw new IOException("Not connected to " + host + ":" + port);
        }
    }

    public Answer getRecipeDrink(int drink) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            for (GetRecipeAnswer recipe : RECIPES.values()) {
                if (recipe.getDrink() >= drink) {
                    return recipe;
                }
            }
            return new GetRecipeAnswer(100, drink, null, null, 0, 0, false, 0, null);
        }
    }

    public Answer getStatus() throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            return new StatusCMAnswer(mode, 1000, 0, countDrink);
        }
    }

    public Answer getVersionData() throws IOException {
        check();
        return new VersionDataAnswer("stand-in", "0", "stand-in");
    }

    public Answer changeMode(int newMode) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            mode = newMode;
            return new ChangeModeAnswer(0, mode);
        }
    }

    public Answer getFullnessContainer(int container) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            return new FullnessContainerAnswer(container, FULLNESS[container]);
        }
    }

    public Answer updateFullness(int container, double fullness) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            FULLNESS[container] = fullness;
            return new Answer(0);
        }
    }

    /**
     * Block code 105 when not selling, 101 for an unknown drink, 104 when a container holds less
     * than the recipe needs (its flag in the array is 1), else 0.
     */
    public Answer isReadyForPrepare(int drink, int sugar) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            final int[] flags = new int[CONTAINERS];
            final GetRecipeAnswer recipe = RECIPES.get(drink);
            if (recipe == null) {
                return new IsReadyForPrepareAnswer(101, flags, 0);
            }
            int block = mode == 4 ? 0 : 105;
            if (recipe.getIngredients() != null) {
                for (Map.Entry<Integer, Double> e : recipe.getIngredients().entrySet()) {
                    if (FULLNESS[e.getKey()] < e.getValue()) {
                        flags[e.getKey()] = 1;
                        if (block == 0) {
                            block = 104;
                        }
                    }
                }
            }
            return new IsReadyForPrepareAnswer(block, flags, 0);
        }
    }

    public Answer makeDrink(int drink, int sugar, int toppingNo, int needCup) throws IOException {
        final IsReadyForPrepareAnswer ready = (IsReadyForPrepareAnswer) isReadyForPrepare(drink, sugar);
        if (ready.getBlockCode() != 0) {
            return new PrepareDrinkAnswer(ready.getBlockCode());
        }
        synchronized (CoffeeMachineAPI.class) {
            final GetRecipeAnswer recipe = RECIPES.get(drink);
            if (recipe.getIngredients() != null) {
                for (Map.Entry<Integer, Double> e : recipe.getIngredients().entrySet()) {
                    FULLNESS[e.getKey()] -= e.getValue();
                }
            }
            countDrink++;
            return new PrepareDrinkAnswer(0);
        }
    }

    public Answer isNeedCupAsks() throws IOException {
        check();
        return new NeedCupAskAnswer(false);
    }

    public Answer getTopping(int toppingNo) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            final ToppingAnswer topping = TOPPINGS.get(toppingNo);
            return topping != null ? topping : new ToppingAnswer(0, null, 0);
        }
    }
}
