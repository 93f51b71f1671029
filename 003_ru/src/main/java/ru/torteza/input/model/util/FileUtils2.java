package ru.torteza.input.model.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class FileUtils2 {

    private FileUtils2() {
    }

    /**
     * Проверить наличие директории и, в случае необходимости, вносит изменения в файловую систему.
     * Если указанный путь существует, то происходит проверка является ли указанный путь директорией.
     * Если путь не существует, то он будет создан. Существующий путь обязан иметь разрешения для чтения,
     * записи и исполнения. В противном случае проверка пути считается неудачной. Если путь
     * существует и это не директория, то будет выброшено исключение.
     *
     * @param path путь до директории
     * @return описание директория
     * @throws IOException        возникает в случае ошибки создания или проверки директории
     * @throws RuntimeException   возникает в случае, если путь к директории пустой
     */
    private static File ensureDirectory(String path) throws IOException {
        // A null or empty path is rejected before the filesystem is touched.
        if ((path == null) || path.isEmpty()) {
            throw new IllegalArgumentException("Path not set or empty");
        }

        File file = new File(path);
        // An existing directory must be traversable, readable and writable. The checks run in that
        // order, so the first missing permission is the one reported.
        if (file.exists()) {
            if (!file.isDirectory()) {
                throw new IOException("Specified path is not a directory");
            }
            if (!file.canExecute()) {
                throw new IOException("No permission for execution");
            }
            if (!file.canRead()) {
                throw new IOException("No permission for reading");
            }
            if (!file.canWrite()) {
                throw new IOException("No permission for writing");
            }
        } else {
            // mkdirs also creates missing parents. A false result, including when the directory
            // already exists by then, is treated as failure.
            if (!file.mkdirs()) {
                throw new IOException("Directory has not been created");
            }
        }

        return file;
    }

    /**
     * Проверить наличие файла. Если вам требуется проверить наличие файла, если файла не существует,
     * то он будет создан. Для проверки нужны права на запись, в противном случае
     * запись файла не возможна. Если в указанном во входном параметре пути найдётся директория,
     * то метод выбросит исключение. Если файл не существует, то будет произведена попытка
     * автосоздания пути, куда должен быть помещён файл. Если автосоздание не удастся, то будет
     * сгенерировано исключение.
     *
     * @param path путь до файла
     * @return описание файла
     * @throws IOException возникает в случае если на проверяемом пути найдётся директория или
     *                   искомый файл не был создан(или директория, где он должен находиться)
     * @throws RuntimeException возникает в случае, если путь пустой
     */
    public static File ensureFile(String path) throws IOException {
        // Only null is rejected here. An empty path has no parent and is rejected further down.
        if (path == null) {
            throw new IllegalArgumentException("Path not set or empty");
        }

        File file = new File(path);
        if (file.exists()) {
            if (!file.isFile()) {
                throw new IOException("The specified path is not a directory");
            }
            if (!file.canRead()) {
                throw new IOException("No permission for reading");
            }
            if (!file.canWrite()) {
                throw new IOException("No permission for writing");
            }
        } else {
            // A bare name with no parent component is rejected rather than created in the working
            // directory.
            String parentPath = file.getParent();
            if ((parentPath != null) && !parentPath.isEmpty()) {
                ensureDirectory(parentPath);
            } else {
                throw new IllegalArgumentException("Path not set or empty");
            }
            // Parent directories must exist before createNewFile. A false result, meaning the file
            // appeared meanwhile, counts as failure.
            createFile(file);
        }

        return file;
    }

    /**
     * Создаёт указанный файл. При неудаче метод выбросит исключение.
     *
     * @param file файл, который необходимо создать
     * @throws IOException возникает в случае неудачного создания указанного файла
     */
    private static void createFile(File file) throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("File has not been created");
        }
    }

    /**
     * Чтение файла. Считывает все данные из файла. В результате возвращается строка, которая
     * сформирована из данных в файле.
     *
     * @param filename файла
     * @return содержимое файла
     * @throws IOException возникает в случае неудачного чтения файла
     */
    public static String readFile(File filename) throws IOException {
        return readFile(filename, StandardCharsets.UTF_8.name());
    }

    /**
     * Чтение файла. Считывает все данные из файла. В результате возвращается строка, которая
     * сформирована из данных в файле.
     *
     * @param filename имя файла
     * @param encoding кодировка
     * @return содержимое файла
     * @throws IOException возникает в случае неудачного чтения файла
     */
    public static String readFile(File filename, String encoding) throws IOException {
        // readLine drops line terminators, so lines are joined with no separator, e.g. "a\nb"
        // reads as "ab".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), encoding))) {
            StringBuilder buffer = new StringBuilder();

            String lineBuffer;
            while ((lineBuffer = reader.readLine()) != null) {
                buffer.append(lineBuffer);
            }
            return buffer.toString();
        }
    }

    /**
     * Запись файла. После вызова данного метода в указанный для входного параметра файл будут
     * записаны данные строки.
     *
     * @param file путь файла
     * @param data для записи
     * @throws IOException возникает в случае неудачного записи данных
     */
    private static void writeFile(File file, String data) throws IOException {
        // Ensures the file and its parent directories exist before opening. FileWriter writes in
        // the platform default charset.
        ensureFile(file.getAbsolutePath());
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(data, 0, data.length());
            writer.flush();
        }
    }

    /**
     * Запись файла. После вызова данного метода в указанный для входного параметра файл будут
     * записаны данные из потока.
     *
     * @param file путь файла
     * @param in источник данных
     * @throws IOException возникает в случае неудачного записи данных
     */
    private static void writeStream(File file, InputStream in) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. The input stream is closed in every
        // case, including on failure.
        ensureFile(file.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Рекурсивно создаёт недостающие родительские директории файла.
     */
    private static boolean ensureParentDirectory(File file) throws IOException {
        // Recurses up to the first existing ancestor, then calls mkdir at each level on the way
        // back, so directories are created top-down.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!ensureParentDirectory(parent)) {
                throw new IOException(String.format("Directory %s has not been created", parent.getAbsolutePath()));
            }
            return parent.mkdir();
        }
        return true;
    }

    /**
     * Закрывает указанные входные параметры, но при этом не генерирует исключения, если при
     * закрытии возникляет исключение или входные параметры не определены(<code>null</code>).
     *
     * @param c набор ссылок
     */
    public static void closeQuietly(Closeable... c) {
        // Null entries are skipped and IOException from close is swallowed. Runtime exceptions
        // still propagate.
        for (Closeable i : c) {
            try {
                if (i != null) {
                    i.close();
                }
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * The caller owns the returned reader and must close it. If building the reader fails, for
     * example on an unknown charset, the stream is closed before the exception is rethrown.
     */
    public static final BufferedReader openReader(String filename, String charset) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filename);
            return new BufferedReader(new InputStreamReader(fileInputStream, charset));
        } catch (IOException ex) {
            closeQuietly(fileInputStream);
            throw ex;
        }
    }

}
