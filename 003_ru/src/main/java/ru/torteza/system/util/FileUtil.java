/*
 * Creates or validates local directories and files, reads a file into a String with the platform
 * default or a named charset, and writes a String or an InputStream into a file. Both write
 * methods call ensureFile first, and ensureFile calls ensureDirectory for the parent, so the
 * target and its missing folders exist before any stream is opened. Failures surface as
 * FileUtilException. A null path, or an empty one for directories, raises
 * IllegalArgumentException. Errors while closing streams are ignored in finally blocks.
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

import org.apache.commons.io.IOUtils;

public final class FileUtil {
    
    /**
     * Returns the directory at path, creating it with all missing ancestors if absent; an existing
     * entry must be a directory the process can list, read and write.
     */
    public static File ensureDirectory(String path) throws FileUtilException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Неверный путь");
        }
        try {
            File dir = new File(path);
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    throw new FileUtilException("Указанный путь не является директорией");
                }
                if (!dir.canExecute()) {
                    throw new FileUtilException("Директория не доступна для просмотра");
                }
                if (!dir.canRead()) {
                    throw new FileUtilException("Директория не доступна для чтения");
                }
                if (!dir.canWrite()) {
                    throw new FileUtilException("Директория не доступна для записи");
                }
            } else {
                boolean success = dir.mkdirs();
                if (!success) {
                    throw new FileUtilException("Не могу создать директорию");
                }
            }
            return dir;
        } catch (Throwable ex) {
            // The FileUtilExceptions thrown by the checks above are caught here too and wrapped
            // again in a new FileUtilException.
            throw new FileUtilException(ex);
        }
    }

    public static File ensureFile(String path) throws FileUtilException {
        if (path == null) {
            throw new IllegalArgumentException("Неверный путь");
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                if (!file.isFile()) {
                    throw new FileUtilException("Указанный путь не является файлом");
                }
                if (!file.canRead()) {
                    throw new FileUtilException("Файл не доступен для чтения");
                }
                if (!file.canWrite()) {
                    throw new FileUtilException("Файл не доступна для записи");
                }
            } else {
                // For a bare name such as "notes.txt", getParent() is null, so ensureDirectory
                // throws IllegalArgumentException, which the catch below wraps.
                ensureDirectory(file.getParent());
                // createNewFile returns false if the file appeared between the exists check and
                // this call.
                boolean success = file.createNewFile();
                if (!success) {
                    throw new FileUtilException("Не могу создать файл");
                }
            }
            return file;
        } catch (Throwable ex) {
            throw new FileUtilException(ex);
        }
    }
    
    public static String readFile(File file) throws FileUtilException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            return IOUtils.toString(br);
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (br != null) try { br.close(); } catch (Exception ignore) { }
        }
    }
    
    public static String readFile(File file, String encoding) throws FileUtilException {
        BufferedReader br = null;
        try {
            // Unlike the one-argument version, this decodes with the named charset; an unknown
            // name fails with UnsupportedEncodingException, wrapped below.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            return IOUtils.toString(br);
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (br != null) try { br.close(); } catch (Exception ignore) { }
        }
    }
    
    public static void writeFile(File file, String content) throws FileUtilException {
        // Runs outside the try, so its FileUtilException propagates unwrapped; a null content
        // later throws NullPointerException at content.length(), which is wrapped.
        ensureFile(file.getAbsolutePath());
        BufferedWriter br = null;
        try {
            // FileWriter truncates any existing content and encodes with the platform default
            // charset.
            br = new BufferedWriter(new FileWriter(file));
            br.write(content, 0, content.length());
            br.flush();
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (br != null) try { br.close(); } catch (Exception ignore) { }
        }
    }
    
    public static void copyToFile(File file, InputStream from) throws FileUtilException {
        ensureFile(file.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            // Existing content is overwritten; the loop copies until read returns -1.
            fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = from.read(buf)) >= 0) {
                fos.write(buf, 0, len);
            }
        } catch (Exception ex) {
            throw new FileUtilException(ex);
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignore) {  }
            // The source stream is closed here as well, so the caller must not reuse it.
            if (from != null) try { from.close(); } catch (Exception ignore) {  }
        }
    }
    
    /**
     * Recurses up to the topmost missing ancestor, then calls mkdir on each level on the way back.
     * Example: for /a/b/c.txt with only /a present, the inner call for /a/b returns true because
     * /a exists, and the outer call then creates /a/b.
     */
    public static boolean ensureParentDirectory(File file) throws FileUtilException {
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            if (ensureParentDirectory(file.getParentFile())) {
                // Only the outermost level reports mkdir failure as false; a false from a deeper
                // level becomes a FileUtilException in the branch below.
                return file.getParentFile().mkdir();
            } else {
                throw new FileUtilException("Не могу создать директорию " + file.getParentFile().getAbsolutePath());
            }
        }
        return true;
    }

}
