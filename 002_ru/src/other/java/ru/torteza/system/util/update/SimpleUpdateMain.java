/*
 * Copies the whole directory returned by PathUtils.getAppHome into that directory's parent,
 * printing both paths, and then ends the JVM with status 0. A failed copy only prints its stack
 * trace, and the exit status stays 0.
 */
package ru.torteza.system.util.update;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ru.torteza.system.util.PathUtils;

public class SimpleUpdateMain {

    public static void main(String[] args) throws InterruptedException {
        File src = new File(PathUtils.getAppHome());
        File dst = new File(src.getParent());

        System.out.println("Simple update");
        System.out.println("Src path = " + src);
        System.out.println("Dst path = " + dst);


        try {
            FileUtils.copyDirectory(src, dst);
            System.out.println("Succsess!");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        System.exit(0);
    }
}
