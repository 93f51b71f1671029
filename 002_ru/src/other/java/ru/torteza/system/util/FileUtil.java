/*
 * Validates and prepares filesystem paths and reads or writes whole files. checkDir and checkFile
 * either return a usable File or throw FileUtilException, creating missing directories or empty
 * files along the way. The write methods call checkFile first, so targets and their parent
 * directories exist before writing. Readers and writers are closed in finally blocks, and close
 * errors are ignored.
 */
package ru.torteza.system.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil {

    /**
     * A null or empty path throws IllegalArgumentException before the try, so it is not wrapped.
     * An existing directory must be listable, readable and writable, and a missing one is created
     * together with all its parents.
     */
    public static File checkDir(String path) throws FileUtilException {

        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Неверный путь");
        }

        try {
            File file = new File(path);

            if (file.exists()) {
                if (file.isDirectory()) {
                    if (!file.canExecute()) {
                        throw new FileUtilException("Директория не доступна для просмотра");
                    }
                    if (!file.canRead()) {
                        throw new FileUtilException("Директория не доступна для чтения");
                    }
                    if (!file.canWrite()) {
                        throw new FileUtilException("Директория не доступна для записи");
                    }
                } else {
                    throw new FileUtilException("Указанный путь не является директорией");
                }
            } else {
                if (!(file.mkdirs())) {
                    throw new FileUtilException("Не могу создать директорию");
                }
            }

            return file;
        } catch (Throwable ex) {
            throw new FileUtilException(ex);
        }
    }

    public static File checkFile(String path) throws FileUtilException {

        if (path == null) {
            throw new IllegalArgumentException("Неверный путь");
        }

        try {
            File file = new File(path);

            if (file.exists()) {
                if (file.isFile()) {
                    if (!file.canRead()) {
                        throw new FileUtilException("Файл не доступен для чтения");
                    }
                    if (!file.canWrite()) {
                        throw new FileUtilException("Файл не доступна для записи");
                    }
                } else {
                    throw new FileUtilException("Указанный путь не является файлом");
                }
            } else {
                // A missing file needs a parent path: a bare name such as a.txt has a null parent,
                // which checkDir rejects, and that failure is wrapped like any other.
                checkDir(file.getParent());
                if (!file.createNewFile()) {
                    throw new FileUtilException("Не могу создать файл");
                }
            }

            return file;
        } catch (Throwable ex) {
            throw new FileUtilException(ex);
        }
    }

    /**
     * Decodes with the platform default charset through FileReader; the overload below takes an
     * explicit encoding. read returns -1 only at end of stream, so the loop collects every chunk.
     */
    public static String readFile(File file) throws FileUtilException {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));

            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len = 0;

            while ((len = br.read(buf)) > -1) {
                sb.append(buf, 0, len);
            }

            return sb.toString();
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static String readFile(File file, String encoding) throws FileUtilException {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));

            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len = 0;

            while ((len = br.read(buf)) > -1) {
                sb.append(buf, 0, len);
            }

            return sb.toString();
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void writeFile(File file, String content) throws FileUtilException {
        // checkFile creates the file and its directories if they are missing; FileWriter then
        // truncates any existing content.
        checkFile(file.getAbsolutePath());

        BufferedWriter br = null;

        try {
            br = new BufferedWriter(new FileWriter(file));

            br.write(content, 0, content.length());
            br.flush();
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void writeFile(File file, InputStream from) throws FileUtilException {
        checkFile(file.getAbsolutePath());

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len = 0;

            while ((len = from.read(buf)) > -1) {
                fos.write(buf, 0, len);
            }

        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

            // The input stream is closed here whether copying succeeds or fails, so the caller
            // gives up ownership of it.
            if (from != null) {
                try {
                    from.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Recursively creates missing ancestors one level at a time. For example, for /a/b/c.txt with
     * only /a present, the call for /a/b sees that /a exists and returns true, then mkdir creates
     * /a/b. A false from a deeper level throws instead of returning.
     */
    public static boolean mkParentDirs(File file) throws FileUtilException {
        if (!file.getParentFile().exists()) {
            if (mkParentDirs(file.getParentFile())) {
                return file.getParentFile().mkdir();
            } else {
                throw new FileUtilException("Не могу создать директорию " + file.getParentFile().getAbsolutePath());
            }
        }

        return true;
    }

}
