/*
 * Builds a zip archive in a new temporary file. The constructor opens the file and a
 * ZipOutputStream at best compression, writeLabel and addFile append entries, and finish closes
 * the stream and returns the file. Calls must come in that order, because finish sets the stream
 * to null and later additions would then fail. Entry errors are logged or ignored rather than
 * thrown, and the temporary file is never deleted here, so the caller owns it.
 */
package ru.torteza.command;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Создает архив в файле в директории temp.
 **/
public class ZipArchive {

    /**
     * Created by File.createTempFile with prefix torteza and suffix .zip in the default temporary
     * directory, and returned by finish.
     */
    private File tempFile;
    /**
     * Null after a successful finish, which makes a second call to finish return null.
     */
    private ZipOutputStream zipStream;
    private Logger log = Logger.getLogger("app");

    public ZipArchive() throws IOException {
        // Additivity false keeps archive messages out of parent loggers.
        log.setAdditivity(false);
        try {
            tempFile = File.createTempFile("torteza", ".zip");
            zipStream = new ZipOutputStream(new FileOutputStream(tempFile));
            // Устанавливаем максимальную компрессию
            zipStream.setLevel(Deflater.BEST_COMPRESSION);
        } catch (IOException ex) {
            log.error("Ошибка при создании временного файла", ex);

            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (Exception ignore) {
                }
            }

            // The cause is kept in the rethrown IOException; a temporary file created before the
            // failure is left on disk.
            throw new IOException("Ошибка при создании временого файла", ex);
        }
    }

    /**
     * Записать файл label.txt
     *
     * @param label - текст файла
     */
    public final void writeLabel(final String label) {

        // A null label adds no entry.
        if (label != null) {

            ZipEntry labelEntry = new ZipEntry("label.txt");
            try {
                zipStream.putNextEntry(labelEntry);
                // Text is encoded with the platform default charset. Write errors are dropped, and
                // the entry is still closed in finally.
                zipStream.write(label.getBytes(), 0, label.getBytes().length);
            } catch (IOException ignore) {
            } finally {
                try {
                    zipStream.closeEntry();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Copies the file at path into an entry named artefactName, and skips an unreadable or missing
     * file with no error. Read or write failures are logged, including a duplicate entry name
     * rejected by ZipOutputStream. The partly written entry is then closed so that later entries
     * can still be added.
     */
    public final void addFile(String artefactName, String path) throws IOException {
        log.info("Добавляю файл: " + path + ", имя вложения: " + artefactName);
        byte[] buffer = new byte[1000];
        int len;
        File file = new File(path);
        if (file.canRead()) {
            ZipEntry entry = new ZipEntry(artefactName);
            InputStream in = null;
            try {
                zipStream.putNextEntry(entry);
                in = new BufferedInputStream(new FileInputStream(path));
                // read returns -1 only at end of stream; each chunk of up to 1000 bytes is copied
                // as read.
                while ((len = in.read(buffer)) >= 0) {
                    zipStream.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                log.error("Сбой при упаковке файла", ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                    }
                }

                try {
                    zipStream.closeEntry();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Closing writes the zip central directory, so the file is a complete archive only once this
     * returns it. A close failure is logged and gives null.
     */
    public final File finish() {
        if (zipStream != null) {
            try {
                zipStream.close();
                zipStream = null;
                return tempFile;
            } catch (IOException ex) {
                log.error("Ошибка при закрытии файла", ex);
                return null;
            }
        }
        return null;
    }
}
