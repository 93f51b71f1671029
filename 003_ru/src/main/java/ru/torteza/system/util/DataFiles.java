/*
 * Reads and writes small files under the application home directory and its "data" subfolder. It
 * covers UTF-8 text files read line by line, a build number kept within 0..99, empty marker files,
 * and Java-serialized objects. Nearly every method swallows I/O errors and returns an empty or
 * default value. The one exception is writeDataObject, which rethrows any failure wrapped in a
 * plain Exception.
 */
package ru.torteza.system.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class DataFiles {
    private static String flagSftUpdate = "_flag_sftupdate";
    private static String flagSftUpdateExec = "_flag_sftupdate_exec";
    private static String flagNetError = "_flag_neterror";
    private static String flagCmdReboot = "_flag_cmdreboot";
    private static String flagServMenu = "_flag_servmenu";
    private static String flagRpc = "_flag_rpc";
    private static String flagSchedule = "_flag_schedule";
    private static String flagSffFault = "_flag_sffault";
    private static String flagNoPayTimeout = "_flag_nopaytimeout";

    /**
     * Every line read gets a "\n" appended, so the result always ends with a newline unless it is
     * empty. A missing file gives an empty string, and a read error partway through returns the
     * lines read so far.
     */
    private static String readOfferHtml() {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + File.separator + "offer.html"), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception exception) {
            // return whatever has been read so far
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception exception) {}
            }
        }
        return sb.toString();
    }

    /**
     * Same behaviour as readOfferHtml, but for any file name resolved against the application
     * home.
     */
    private static String readTextFile(String name) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + File.separator + name), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception exception) {
            // return whatever has been read so far
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception exception) {}
            }
        }
        return sb.toString();
    }

    /**
     * Reads the build number from update.build, clamped to 0..99; 0 on any error.
     */
    public static int readUpdateBuild() {
        new StringBuilder();
        BufferedReader br = null;
        try {
            String line;
            int val;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + File.separator + "update.build"), "utf-8"));
            // Only the first line is parsed. An empty file makes readLine return null, so parseInt
            // throws and the method returns 0. Examples: "150" gives 99, "-3" gives 0, and "abc"
            // gives 0.
            if ((val = Integer.parseInt(line = br.readLine())) < 0) {
                return 0;
            }
            if (val > 99) {
                return 99;
            }
            return val;
        } catch (Exception exception) {
            // fall through to the default value
        } finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (Exception exception) {}
            }
        }
        return 0;
    }

    /**
     * Creates an empty file only if it does not exist; an existing file is left untouched. An
     * IOException, such as a missing data folder, is ignored.
     */
    public static void createDataFile(String filename) {
        try {
            File file = new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + filename);
            file.createNewFile();
        } catch (IOException e) {
        }
    }

    public static boolean deleteDataFile(String filename) {
        File file;
        // The result reports whether the file existed before the call, not whether the delete
        // succeeded.
        boolean exist = (file = new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + filename)).exists();
        if (exist)
            try {
                file.delete();
            }
            catch (Throwable throwable) {}
        return exist;
    }

    /**
     * Reads a serialized object from the data folder; the file is removed afterwards if delete is true.
     */
    public static Object readDataObject(String fileName, boolean delete) {
        File file = new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + fileName);
        ObjectInputStream ois = null;
        try {
            return (ois = new ObjectInputStream(new FileInputStream(file))).readObject();
        } catch (Exception exception) {
            // unreadable file: null is returned
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (Exception exception) {}
            }
            // Runs in the finally block, so when delete is true the file is removed even if it
            // could not be read or deserialized.
            if (delete) {
                file.delete();
            }
        }
        return null;
    }

    /**
     * Overwrites any existing file of that name; every failure, including a missing data folder,
     * reaches the caller wrapped in an Exception.
     */
    public static void writeDataObject(Object object, String fileName) throws Exception {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(PathUtils.getAppHome() + File.separator + "data" + File.separator + fileName));
            oos.writeObject(object);
        } catch (Exception ex) {
            throw new Exception(ex);
        } finally {
            if (oos != null)
                try {
                    oos.close();
                }
                catch (Exception exception) {}
        }
    }
}
