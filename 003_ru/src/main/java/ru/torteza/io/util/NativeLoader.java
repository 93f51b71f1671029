/*
 * Extracts a native library packaged as a classpath resource into a temporary file and loads it
 * into the JVM. load delegates to resolveLibraryPath, which checks the arguments, builds a
 * platform-specific file name from JVM system properties and creates a temp file.
 * copyResourceToFile streams the resource into that file and returns its absolute path for
 * System.load. Any IOException is rethrown as RuntimeException.
 */
package ru.torteza.io.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Загрузчик нативных (native) библиотек.
 * Копирует библиотеку во временный каталог, после чего загружает её в JVM.
 */
public class NativeLoader {

    private static final String dataModel = System.getProperty("sun.arch.data.model");
    private static final String osArch = System.getProperty("os.arch");
    private static final String libExtension =
            System.getProperty("os.name").toLowerCase().contains("win") ? ".dll" : ".so";

    private NativeLoader() {
    }

	/**
	 * Загрузчик нативных (native) библиотек.
	 *
	 * @param path путь, внутри jar архива, где лежит библиотека.
	 * @param name наименование библиотеки, в начале имени файла, под которым она скопируется во временный каталог. Например tpd
	 */
    public static void load(String path, String name) {
        System.load(resolveLibraryPath(path, name));
    }

    private static String resolveLibraryPath(String path, String name) {
        String res;
        try {
            // The path must be absolute so the resource lookup starts at the classpath root.
            if (path == null || path.isEmpty() || !path.startsWith("/"))
                throw new IllegalArgumentException("Path is wrong");

            if (name == null || name.isEmpty())
                throw new IllegalArgumentException("Library name is wrong");

            // For example, name "tpd" with os.arch "arm", data model "32" and no "win" in os.name
            // gives "tpd-arm-32.so". On 64-bit Windows it gives "tpd-64.dll".
            String fullName = name + "-" + ("arm".equalsIgnoreCase(osArch) ? "arm-" : "")
                    + dataModel + libExtension;

            // The temp file is registered for deletion when the JVM exits.
            File temp = File.createTempFile(name, libExtension + ".sl");
            temp.deleteOnExit();
            res = copyResourceToFile(temp, path, fullName);

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return res;
    }

    private static String copyResourceToFile(File tempFile, String path, String name) throws IOException {
        byte[] buffer = new byte[1024];
        // Repeated slashes are collapsed, so path "/lib/" and name "x.so" become "/lib/x.so".
        name = (path + "/" + name).replaceAll("/{2,}", "/");
        InputStream input;
        if ((input = NativeLoader.class.getResourceAsStream(name)) == null)
            throw new FileNotFoundException("File " + name + " was not found inside JAR.");

        OutputStream output = new FileOutputStream(tempFile);

        try {
            int readBytes;
            while ((readBytes = input.read(buffer)) != -1) {
                output.write(buffer, 0, readBytes);
            }
        } finally {
            // Close errors are swallowed so that they cannot hide an exception from the copy loop.
            closeQuietly(output);
            closeQuietly(input);
        }

        return tempFile.getAbsolutePath();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception eat) {
        }
    }
}
