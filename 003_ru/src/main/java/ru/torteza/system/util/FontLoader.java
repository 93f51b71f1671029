/*
 * Builds AWT fonts from files under the application home or from system class-loader resources.
 * Every method catches any exception and returns null, so callers must check the result. The
 * one-argument variants assume TrueType; the others take a Font format constant such as
 * Font.TYPE1_FONT.
 */
package ru.torteza.system.util;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Загрузка шрифтов из каталога fonts приложения или из JAR файла
 * 
 */
public class FontLoader {

    public static Font fromBasePath(String fontName) {
        
        try {
            // With home /opt/app and name a.ttf, the path becomes /opt/app/fonts//a.ttf.
            File file = new File(
                    PathUtils.getAppHome() + File.separator
                    + "fonts" + File.separator +
                    File.separator + fontName);
            
            return Font.createFont(Font.TRUETYPE_FONT, file);
        } catch (Exception ex) {
            return null;
        }

    }
    
    /**
     * Reads through a stream so that any format constant can be passed. Font.createFont does not
     * close the stream, which is why the finally block closes it and ignores any close error.
     */
    public static Font fromBasePath(String fontName, int fontFormat) {
        InputStream stream = null;
        
        try {
            stream = new FileInputStream(
                    PathUtils.getAppHome() + File.separator 
                    + "fonts" + File.separator
                    + File.separator + fontName);
            
            return Font.createFont(fontFormat, stream);
        } catch (Exception ex) {
            return null;
        } finally {
            if (stream != null) {
                try  { stream.close(); } catch (Exception ex) {}
            }
        }

    }    

    public static Font fromJar(String path) {
        InputStream stream = null;
        
        try {
            // The path is a resource name on the system class path. A missing resource gives a
            // null stream, which ends in the catch with null, and the finally block then has
            // nothing to close.
            stream = ClassLoader.getSystemResourceAsStream(path);
            return Font.createFont(Font.TRUETYPE_FONT, stream);
        } catch (Exception ex) {
            return null;
        } finally {
            if (stream != null) {
                try  { stream.close(); } catch (Exception ex) {}
            }
        }
        
    }
    
    public static Font fromJar(String path, int fontFormat) {
        InputStream stream = null;
        
        try {
            stream = ClassLoader.getSystemResourceAsStream(path);
            return Font.createFont(fontFormat, stream);
        } catch (Exception ex) {
            return null;
        } finally {
            if (stream != null) {
                try  { stream.close(); } catch (Exception ex) {};
            }
        }
        
    }    
    
}
