package coffee.machine.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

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
 * memory answers every request from its state. It is loaded from the settings file named by
 * -Dcoffee.machine.config (UTF-8 properties: drink.N=name;price;sugar;topping;container:amount,...
 * with drinks numbered from 1, topping.N=name;price, container.N=fullness) and then starts ready
 * (mode 2, selling) when it has drinks; without the file it starts off (mode 0) with no recipes and
 * empty containers. addRecipe, addTopping and updateFullness load it too. Drinks are made in mode 2
 * (selling) and 4 (master); making one takes each ingredient's amount from its container.
 */
public class CoffeeMachineAPI {

    public static final int CONTAINERS = 12;

    private static final Map<Integer, GetRecipeAnswer> RECIPES = new TreeMap<Integer, GetRecipeAnswer>();
    private static final Map<Integer, ToppingAnswer> TOPPINGS = new HashMap<Integer, ToppingAnswer>();
    private static final double[] FULLNESS = new double[CONTAINERS];
    private static int mode;
    private static int countDrink;

    static {
        load(System.getProperty("coffee.machine.config"));
    }

    private final String host;
    private final int port;
    private boolean connected;

    public CoffeeMachineAPI(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Loads recipes, toppings and containers from the settings file; nothing without one. */
    public static synchronized void load(String path) {
        if (path == null) {
            return;
        }
        final Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            settings.load(reader);
        } catch (IOException ex) {
            Logger.getLogger(CoffeeMachineAPI.class).error("Coffee machine settings not read: " + path,
                    ex);
            return;
        }
        for (String key : settings.stringPropertyNames()) {
            final int id = Integer.parseInt(key.substring(key.indexOf('.') + 1).trim());
            final String[] fields = settings.getProperty(key).split(";");
            if (key.startsWith("drink.")) {
                final Map<Integer, Double> ingredients = new TreeMap<Integer, Double>();
                for (String ingredient : fields[4].split(",")) {
                    final String[] amount = ingredient.split(":");
                    ingredients.put(Integer.valueOf(amount[0].trim()), Double.valueOf(amount[1].trim()));
                }
                final int sugar = Integer.parseInt(fields[2].trim());
                addRecipe(new GetRecipeAnswer(0, id, fields[0].trim(), null, Double.parseDouble(fields[1].trim()),
                        sugar, sugar > 0, Integer.parseInt(fields[3].trim()), ingredients));
            } else if (key.startsWith("topping.")) {
                addTopping(new ToppingAnswer(id, fields[0].trim(), Double.parseDouble(fields[1].trim())));
            } else if (key.startsWith("container.")) {
                FULLNESS[id] = Double.parseDouble(fields[0].trim());
            }
        }
        if (!RECIPES.isEmpty()) {
            mode = 2;
        }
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
     * Block code 105 when neither selling nor in master mode, 101 for an unknown drink, 104 when a
     * container holds less than the recipe needs (its flag in the array is 1), else 0.
     */
    public Answer isReadyForPrepare(int drink, int sugar) throws IOException {
        check();
        synchronized (CoffeeMachineAPI.class) {
            final int[] flags = new int[CONTAINERS];
            final GetRecipeAnswer recipe = RECIPES.get(drink);
            if (recipe == null) {
                return new IsReadyForPrepareAnswer(101, flags, 0);
            }
            int block = mode == 2 || mode == 4 ? 0 : 105;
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
            Logger.getLogger(CoffeeMachineAPI.class).info("Drink " + drink + " made, containers "
                    + Arrays.toString(FULLNESS));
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
