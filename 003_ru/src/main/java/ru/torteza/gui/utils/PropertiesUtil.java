/*
 * Loads UTF-8 properties files from the application home, either from a GUI folder under img,
 * preferring the current menu design subfolder, or from the resources folder. loadPropertiesByPath
 * does the reading and returns null only when the file is absent. loadPropertiesFileName relies on
 * that null to fall back from the design path to the plain GUI path.
 */
package ru.torteza.gui.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.PathUtils;

public class PropertiesUtil {
    
    /**
     * Возврящаем данные проперти по названию файла
     * @param guiName - имя папки многоязычного интерфейса
     * @param fileName - имя файла (например, "templateparams.properties")
     */
    public static Properties loadPropertiesFileName(String guiName, String fileName) {
        // Stays an empty Properties if an exception is thrown before either load, for example from
        // the reference lookup.
        Properties p = new Properties();
        try {
            String menuDesignPath = null;
            if (ReferenceManager.getInstance()!=null && ReferenceManager.getInstance().getMenu() != null) {
                menuDesignPath = ReferenceManager.getInstance().getMenu().getMenuDesign();
            }
            if (menuDesignPath!=null) {
                menuDesignPath = File.separator + menuDesignPath + File.separator;
            } else {
                menuDesignPath = "";
            }
            p = loadPropertiesByPath(PathUtils.getAppHome() + File.separator + "img" + File.separator + guiName + menuDesignPath + File.separator + fileName);
            // A null result means the design file is absent; if the plain file is absent too, null
            // is returned.
            if (p==null) {
                p = loadPropertiesByPath(PathUtils.getAppHome() + File.separator + "img" + File.separator + guiName + File.separator + fileName);
            }
        }
        catch (Exception ex) {
            Logger.getLogger("gui").error(ex.getMessage(), ex);
        }
        return p;
    }
    
    /**
     * Возврящаем данные проперти по названию файла
     * @param fileName - имя файла (например, "templateparams.properties")
     */
    public static Properties loadResourcesPropertiesFileName(String fileName) {
        return loadPropertiesByPath(PathUtils.getAppHome() + File.separator + "resources" + File.separator + fileName);
    }
    
    /**
     * Возврящаем данные проперти по пути
     * @param pathName - путь к файлу с расширением проперти
     */
    public static Properties loadPropertiesByPath(String pathName) {
        Properties p = new Properties();
        File file = new File(pathName);
        if (file.exists() && file.isFile()) {
            // Reading through a UTF-8 reader lets values hold non-Latin text without escapes.
            try (InputStreamReader isreader = new InputStreamReader(
                    new FileInputStream(file),
                    "utf-8")) {
                p.load(isreader);
            }
            catch (Exception ex) {
                Logger.getLogger("gui").error(ex.getMessage(), ex);
            }
        } else {
            Logger.getLogger("gui").info("templateparams.properties not found");
            return null;
        }
        return p;
    }
}
