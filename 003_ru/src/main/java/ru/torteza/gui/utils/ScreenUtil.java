/*
 * Holds the screen size used by the GUI and builds exchange model data from a map. The size can be
 * set from a "WIDTHxHEIGHT" string or from window bounds. The first call to getScreenSize resolves
 * it against the display and caches the result, so the setters only take effect if they are called
 * before that first call.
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

import ru.torteza.input.model.ExchangeData;

public class ScreenUtil {
    /**
     * Configured size; it stays null until one of the setScreenSize methods succeeds.
     */
    private static Dimension dimension;
    /**
     * Cached result of getScreenSize; once set, it is returned unchanged.
     */
    private static Dimension defaultDimension;

    public static void setScreenSize(String screenSize) {
        if (screenSize != null) {
            // For "1280x1024" the parts are "1280" and "1024". "1280x" yields a single part and is
            // ignored, and so is a string with an uppercase "X".
            String[] parts = screenSize.split("x");
            if (parts.length == 2) {
                try {
                    dimension = new Dimension(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                    // некорректный формат - размер не меняется
                }
            }
        }
    }

    public static void setScreenSize(Rectangle bounds) {
        // Bounds are only a fallback: a size that is already set, for example from the config
        // string, is kept.
        if (dimension == null && bounds != null) {
            dimension = new Dimension(bounds.width, bounds.height);
        }
    }

    /**
     * @return размер экрана из конфигурации, а если он не задан - текущее разрешение экрана
     */
    public static Dimension getScreenSize() {
        if (defaultDimension == null) {
            Logger log = Logger.getLogger("gui");
            log.info("--------------------------------------------------------------");
            log.info("check screen size");

            GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] screen = gEnv.getScreenDevices(); //не факт что нужно первый из них.
            DisplayMode dm = screen[0].getDisplayMode();

            log.info("display mode: " + (dm == null ? dm : "present"));

            log.info("config screen size: " + dimension);

            if (dm != null) {
                // A configured size wins over the display mode; without one, the current mode's
                // width and height are used.
                defaultDimension = dimension == null ? new Dimension(dm.getWidth(), dm.getHeight()) : dimension;
            } else {
                // When there is no display mode, the toolkit's screen size is the fallback.
                Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                log.info("Toolkit dimension: " + dim);
                defaultDimension = dimension == null ? dim : dimension;
            }

            log.info("default dimension=" + defaultDimension);
        }
        return defaultDimension;
    }

    /**
     * Проверка на полноэкранный режим не реализована, всегда возвращает false.
     */
    public static boolean isFullScreen() {
        return false;
    }

    /**
     * преобразует данные из map в ExchangeData
     */
    public static ExchangeData toModel(Map<String, Object> data) {
        double rubleToDollar = 1.;
        return new ExchangeData(data, "CUR", rubleToDollar, null);
    }
}
