/*
 * Resolves the application's home directory and paths beneath it. getAppHome prefers the home set
 * in SystemProperties and otherwise derives it from where this class was loaded. The other path
 * methods build on that result, so they all change together with it. getFiles also gathers the
 * classpath and JNI library files into one flat list of files.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.torteza.app.configuration.SystemProperties;

public class PathUtils {

    public static final String CONF = "configuration.xml";
    public static final String APP_JNI = "/jni/";
    public static final String LOG = "/log/";

    public static String getAppDrive() {
        // get drive letter
        File file = new File(getAppHome());
        // Walks up to the root of the home path. On Windows, C:\ becomes C:; on a Unix-like system
        // the root / is returned unchanged.
        while (file.getParentFile() != null) {
            file = file.getParentFile();
        }
        return file.getPath().replace("\\", "");
    }
    
    public static String getAppHome() {
        String home = SystemProperties.getAppHome();
        
        if (home != null && !home.isEmpty()) {
            return home;
        }
        
        // The fallback goes two levels up from the code source: /opt/app/lib/app.jar gives
        // /opt/app/lib, then /opt/app.
        File path = new File(new PathUtils().getPath());
        return new File(path.getParent()).getParent();
    }

    private String getPath() {
        try {
            // The code-source URL path is percent-encoded, so a space arrives as %20; it is
            // decoded before being used as a file path.
            return URLDecoder.decode(
                    this.getClass().getProtectionDomain().getCodeSource().
                    getLocation().getPath(), "utf-8");
        } catch (UnsupportedEncodingException ex) {
            return this.getClass().getProtectionDomain().getCodeSource().
                    getLocation().getPath();
        }
    }

    public static String getFirmwaresPath() {
        return getAppHome() + "/data/firmware";
    }
    
    public static File getFilePath(final String fileName) {
        if (fileName == null) {
            throw new NullPointerException("Path is not set");
        }
        // A leading separator does not make the name absolute here: /jni/ with home /opt/app gives
        // /opt/app/jni.
        return new File(getAppHome(), fileName);
    }

    public static Collection<File> getFiles() {
        List<File> res = new LinkedList<>();
        
        // Classpath
        String[] paths = SystemProperties.getClassPath().split(File.pathSeparator);
        for (String path : paths) {

            if (path.endsWith("*")) {
                String dir = path.substring(0, path.length() - 1);
                File base = new File(dir);
                Collection<File> jars = FileUtils.listFiles(
                        base.isAbsolute() ? base : getFilePath(dir), null, false);
                
                res.addAll(jars);
            } else {
                res.add(new File(path));
            }
            
        }
        
        // JNI Libraries
        res.addAll(FileUtils.listFiles(getFilePath(PathUtils.APP_JNI), null, true));
        
        //
        // Clean-up
        //
        Iterator<File> iter = res.iterator();
        // Plain classpath entries can be directories such as class folders. They are dropped here
        // so that only files remain.
        while (iter.hasNext()) {
            File f = iter.next();
            if (f.isDirectory()) {
                iter.remove();
            }
        }
        
        return res;
    }

    public static String getPath(final String path) {
        if (path == null) {
            throw new NullPointerException("Path is not set");
        }
        // Unlike getFilePath, this returns the absolute path as a string.
        File fullPath = new File(getAppHome(), path);
        return fullPath.getAbsolutePath();
    }

}
