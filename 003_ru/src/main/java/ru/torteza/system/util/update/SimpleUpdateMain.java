/*
 * Copies the contents of the application home directory into its parent directory, so files in the
 * home overwrite same-named files one level above. It then ends the JVM with status 0.
 */
package ru.torteza.system.util.update;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ru.torteza.system.util.PathUtils;

public class SimpleUpdateMain {
    public static void main(String[] arg) throws InterruptedException {
        String path = PathUtils.getAppHome();
        String pathDist = new File(path).getParent();

        File src = new File(path);
        File dst = new File(pathDist);

        System.out.println("Simple update");
        System.out.println("Src path = " + src);
        System.out.println("Dst path = " + dst);

        try {
            // A copy failure is only printed as a stack trace, and the process still exits with
            // status 0 below.
            FileUtils.copyDirectory(src, dst);
            System.out.println("Succsess!");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        System.exit(0);
    }
}
