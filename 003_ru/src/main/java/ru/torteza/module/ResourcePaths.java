/*
 * Resolves the forms, scenario, autocomplete and encode directories under the application home's
 * resources folder. The paths are built once when the class loads, so they reflect the application
 * home at that moment. Each getter returns a new File for its stored path and does not check that
 * the directory exists.
 */
package ru.torteza.module;

import java.io.File;

import ru.torteza.system.util.PathUtils;

public final class ResourcePaths {

    private static String formsPath = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "forms";
    
    private static String scenarioPath = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "scenario";
    
    private static String autocompletePath = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "autocomplete";
    
    private static String encodePath = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "encode";
    
    public static File getFormsDir() {
        return new File(formsPath);
    }

    public static File getScenarioDir() {
        return new File(scenarioPath);
    }
    
    public static File getAutocompleteDir() {
        return new File(autocompletePath);
    }
    
    public static File getEncodeDir() {
        return new File(encodePath);
    }

}
