/*
 * Loads a coffee machine description from a properties file in a temporary directory and installs
 * a fresh default machine. It runs the drinks load task and the status task against that machine,
 * then prepares an espresso twice: the first time drains its container, and the second time is
 * refused.
 */
package ru.torteza.module.input.ntscoffee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.api.CoffeeMachineAPI;
import coffee.machine.model.Drink;
import coffee.machine.model.StatusCM;

/**
 * The machine loaded from its settings file lists its drinks, makes one in the selling mode from
 * its containers and refuses it when a container is too low.
 */
class DrinksLoadTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void loadedDrinksAreListedMadeAndRefused(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("coffee.properties");
        // Containers 3 and 4 hold 20 and 10. Espresso takes 12.0 from container 3. Latte takes 8.0
        // from container 3 and 20.0 from container 4, which is more than that container's 10, so
        // latte is listed as unavailable.
        Files.write(file, Arrays.asList("drink.1=Espresso;80.0;0;0;3:12.0", "drink.2=Latte;120.0;2;0;3:8.0,4:20.0",
                "topping.1=Cinnamon;10.0", "container.3=20", "container.4=10"), StandardCharsets.UTF_8);
        CoffeeMachineAPI.load(file.toString());
        CoffeeMachine.setDefaultInstance(new CoffeeMachine());

        // The task is built with nulls throughout, and its result is a map keyed by drink number
        // as a string.
        Map<String, Drink> drinks = (Map<String, Drink>) new DrinksLoadTask(null, null, null, null, null).execute();
        assertEquals(2, drinks.size());
        assertTrue(drinks.get("1").isAvailable());
        assertFalse(drinks.get("2").isAvailable());

        assertEquals(2, ((StatusCM) new CoffeeStatusTask(null, "wait", 2, Locale.ENGLISH).execute()).getMode());
        Drink espresso = drinks.get("1");
        CoffeeMachine.getDefaultInstance().prepareDrink(espresso);
        assertEquals(8.0, CoffeeMachine.getDefaultInstance().getFullnessContainers().get(3));
        // The second espresso needs 12.0, but only 20 − 12 = 8.0 is left in container 3, so
        // prepareDrink throws.
        assertThrows(Exception.class, () -> CoffeeMachine.getDefaultInstance().prepareDrink(espresso));
    }
}
