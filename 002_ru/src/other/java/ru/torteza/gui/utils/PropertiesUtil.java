/*
 * Loads UTF-8 properties files from under the application home: a GUI file under img, trying a
 * menu-design folder first, or a file under resources. Every lookup ends in loadPropertiesByPath,
 * so callers must tell null (file not found) from an empty Properties (read error or empty file).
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

  public static Properties loadPropertiesFileName(String guiName, String fileName) {
    Properties p = new Properties();
    try {
      String menuDesignPath = null;
      // The menu design is optional; without reference data or a menu, only the plain GUI folder
      // is used.
      if (ReferenceManager.getInstance() != null && ReferenceManager.getInstance().getMenu() != null){
        menuDesignPath = ReferenceManager.getInstance().getMenu().getMenuDesign();
      }
      if (menuDesignPath != null) {
        menuDesignPath = File.separator + menuDesignPath + File.separator;
      } else {
        menuDesignPath = "";
      }
      p = loadPropertiesByPath(PathUtils.getAppHome() + File.separator + "img" +
          File.separator + guiName + menuDesignPath + File.separator + fileName);
      // Null means the design-specific file is missing, so this falls back to the GUI folder
      // itself; with no design, both attempts use the same path.
      if (p == null) {
        p = loadPropertiesByPath(PathUtils.getAppHome() + File.separator + "img" +
            File.separator + guiName + File.separator + fileName);
      }
    } catch (Exception ex) {
      // An exception here leaves p as the empty Properties created above, not null.
      Logger.getLogger("gui").error(ex.getMessage(), ex);
    }
    return p;
  }

  public static Properties loadResourcesPropertiesFileName(String fileName) {
    return loadPropertiesByPath(PathUtils.getAppHome() + File.separator + "resources" + File.separator + fileName);
  }

  public static Properties loadPropertiesByPath(String pathName) {
    Properties p = new Properties();
    File file = new File(pathName);
    if (file.exists() && file.isFile()) {
      try {
        try (InputStreamReader isreader =
                 new InputStreamReader(new FileInputStream(file), "utf-8")) {
          p.load(isreader);
        }
      } catch (Exception ex) {
        Logger.getLogger("gui").error(ex.getMessage(), ex);
      }
      return p;
    } else {
      Logger.getLogger("gui").info("templateparams.properties not found");
      return null;
    }
  }

}
