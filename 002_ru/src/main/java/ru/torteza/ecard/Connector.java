/*
 * Passes text between processes through files. write waits until no file exists at the path and
 * then creates it, while read waits for the file, polls every 200 ms until it holds text, and
 * deletes it, which lets the next write go ahead.
 */
package ru.torteza.ecard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

public class Connector {

    public static String read(String filePath) throws InterruptedException {
        String content = "";
        File file = new File(filePath);
        while (!file.exists()) {
            Thread.sleep(200);
        }

        while (true) {
            try {
                Scanner s = new Scanner(file);
                while (s.hasNextLine()) {
                    content += s.nextLine() + "\n";
                }

                s.close();

                // An empty file keeps the loop polling, so a file that exists but is not yet
                // filled is not consumed.
                if (!content.equals("")) {
                    break;
                }

            } catch (FileNotFoundException fnfe) {
                continue;
            }
            Thread.sleep(200);
        }

        file.delete();

        return content;
    }

    public static String read(String filePath, int timeoutSec) throws InterruptedException {
        String content = "";
        File file = new File(filePath);

        // t counts 200 ms sleeps, so t/5 is whole seconds. With timeoutSec 3 the method returns
        // null when t reaches 15, about 3 s; with timeoutSec 0 it returns after the first sleep.
        // Once the file exists there is no time limit.
        int t = 0;
        while (!file.exists()) {
            Thread.sleep(200);
            t++;
            if ((t/5)>=timeoutSec) {
                return null;
            }
        }

        while (true) {
            try {
                Scanner s = new Scanner(file);

                while (s.hasNextLine()) {
                    content += s.nextLine() + "\n";
                }

                s.close();

                if (!content.equals("")) {
                    break;
                }
                
            } catch (FileNotFoundException fnfe) {
                continue;
            }
            Thread.sleep(200);
        }

        file.delete();

        return content;
    }

    public static void write (String source, String filePath) throws FileNotFoundException {

        File file = new File(filePath);
        
        try {
            
            while (file.exists()) {
                Thread.sleep(200);
        }
            PrintWriter pw = new PrintWriter(file);
            // Read permission is dropped for all users during the write and restored in finally.
            // Where the platform honours this, a reader's Scanner gets FileNotFoundException and
            // retries.
            file.setReadable(false, false);
            pw.write(source);
            pw.close();
            
        } catch (InterruptedException ex) {
            
        }
        finally {
            file.setReadable(true, false);
        }

    }
}
