/*
 * Decides the screen size the GUI lays out for. A size from configuration, given as text or as
 * bounds, wins over the first screen device's display mode, or over the toolkit size when there is
 * no display mode. getScreenSize works this out once and caches it, so any setScreenSize call must
 * come before its first call, which loading Scaler also triggers.
 */
package ru.torteza.gui.utils;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.ModelEnvironment;

/**
 * Базовый класс для запроса данных об окружении
 */
public class ScreenUtil {

    private static Dimension dimension;

    /**
     * Базовое разрешение экрана
     * @param screenSize - разрешение
     */
    public static void setScreenSize(String screenSize){
           // The text must be width, lowercase x, height: "1024x768" gives 1024 by 768, while
           // "1024X768", "1024" or "1x2x3" leave the size unchanged. Valid text replaces any
           // earlier size.
           if (screenSize != null){
             String[] d = screenSize.split("x");
             if (d.length == 2){
               try {
                 dimension = new Dimension(Integer.parseInt(d[0]), Integer.parseInt(d[1]));
               } catch (NumberFormatException ex){
                // некорректное значение игнорируется
               }
             }
           }
    }

    /**
     * Разрешение экрана
     * @param bounds - разрешение
     */
   public static void setScreenSize(Rectangle bounds){
        // Bounds only fill in a size that is not already set, so a configured text size wins.
        if (dimension == null && bounds != null){
             dimension = new Dimension(bounds.width, bounds.height);
        }
    }

    private static Dimension defaultDimension;

    /**
     * Получение текущего разрешения экрана
     * @return Dimension - текущее разрешение
     */
    public static Dimension getScreenSize(){
        // Later setScreenSize calls do not change this cached result.
        if (defaultDimension == null){
            Logger log = Logger.getLogger("gui");
            log.info("--------------------------------------------------------------");
            log.info("check screen size");
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            DisplayMode dm = gs[0].getDisplayMode();

            log.info("display mode: " + (dm == null?dm:"present"));
            log.info("config screen size: " + dimension);

            if (dm != null){
                defaultDimension = dimension == null?new Dimension(dm.getWidth(), dm.getHeight()):dimension;
            }   else {
                Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                log.info("Toolkit dimension: " + dim);
                defaultDimension = dimension == null?dim:dimension;
            }
            log.info("default dimension=" + defaultDimension);
        }
        return defaultDimension;
    }

    public static boolean isFullScreen() {
        return false;
    }

    public static ModelEnvironment toModel(Map<String, Object> data){
      return new ModelEnvironment(data, "CUR", 1d, null);
    }

}
