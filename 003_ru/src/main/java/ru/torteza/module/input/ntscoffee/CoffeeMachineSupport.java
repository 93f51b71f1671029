/*
 * Static helpers for the coffee module: a cached check of whether the coffee machine API class can
 * be loaded, and a loader that reads ingredient names from a UTF-8 properties file under the
 * application home.
 */
package ru.torteza.module.input.ntscoffee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import ru.torteza.system.util.PathUtils;

public final class CoffeeMachineSupport {

    /**
     * Null until the first check, then holds the cached answer; access goes through the
     * synchronized method.
     */
    private static Boolean apiAvailable;

    public static synchronized boolean isApiAvailable() {
        if (apiAvailable != null) {
            return apiAvailable;
        }
        try {
            // Catching Throwable also covers linkage errors such as NoClassDefFoundError. Either
            // result is cached, so the class lookup runs only once.
            Class.forName("coffee.machine.api.CoffeeMachineAPI");
            apiAvailable = Boolean.TRUE;
        } catch (Throwable e) {
            apiAvailable = Boolean.FALSE;
        }
        return apiAvailable;
    }

    /**
     * Never returns null: on any read failure it returns whatever was loaded so far, which may be
     * empty. The stream is closed in finally on both paths.
     */
    static Properties loadIngredientNames() {
        Properties ingredientsNames = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(
                PathUtils.getAppHome() + File.separator + "resources"
                    + File.separator + "ingredients.properties");
            ingredientsNames.load(new InputStreamReader(fis, "utf-8"));
        } catch (Throwable e) {
            return ingredientsNames;
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return ingredientsNames;
    }
}
