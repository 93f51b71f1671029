package ru.torteza.sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

/**
 * Менеджер последовательностей.<p>Использует файлы для хранения значений последовательностей</p>
 */
public final class SequenceManager {

    /**
     * Конструктор
     * @throws SequenceException
     */
    private SequenceManager() throws SequenceException {
    }
    
    /**
     * Определить директорию для сохранения данных последовательностей
     * @param dir Путь к директории
     * @throws SequenceException
     */
    public final void setDirectory(String dir) throws SequenceException {
        // directory is assigned only after ensureDirectory succeeds, so on failure the previous
        // directory stays.
        try {
            directory = FileUtil.ensureDirectory(dir);
        }
        catch (Exception ex) {
            throw new SequenceException(ex);
        }
    }

    /**
     * Вернуть следующее значение последовательности
     * @param name Имя последовательности
     * @return Следующее значение последовательности
     */
    public static int nextValue(String name) {
        // Returns 0 on any SequenceException, including a manager without a directory and a failed
        // write. A new sequence first returns 1, so 0 marks a failure unless setValue put the
        // sequence at -1.
        try {
            return SequenceManager.getInstance().getSequence(name).nextValue();
        }
        catch(SequenceException e){
            return 0;
        }
    }
    
    /**
     * Вернуть указанную последовательность
     * @param name Имя последовательности
     * @return Последовательность с указанным именем
     * @throws SequenceException
     */
    public final synchronized Sequence getSequence(String name) throws SequenceException {
        // setDirectory must be called before any sequence is obtained.
        if (directory == null)
            throw new SequenceException("Manager must be inited");
        // Sequences are cached by name, so all callers share one FileSequence per name and its
        // synchronized methods serialize access to that file. A cached sequence keeps its original
        // path even if setDirectory is called again later.
        if (sequences.containsKey(name))
            return sequences.get(name);
        else {
            // The name becomes the file name inside the directory.
            Sequence seq = new FileSequence(directory.getAbsolutePath() + File.separator + name);
            sequences.put(name, seq);
            return seq;
        }
    }

    /**
     * Вернуть одиночку менеджера
     * @return Менеджер последовательностей
     * @throws SequenceException
     */
    public static synchronized  SequenceManager getInstance() throws SequenceException {
        // Lazy singleton; the synchronized static method ensures only one instance is created.
        if (instance == null)
            instance = new SequenceManager();
        return instance;
    }

    /**
     * Реализация последовательности на основе данных сохраняемых в файле
     */
    final class FileSequence implements Sequence {

        /**
         * Конструктор
         * @param sequencePath Путь к файлу, используемому для хранения данных последовательности
         * @throws SequenceException
         */
        public FileSequence(String sequencePath) throws SequenceException {
            try {
                file = FileUtil.ensureFile(sequencePath);
            }
            catch (FileUtilException ex) {
                throw new SequenceException(ex);
            }
            // A new, empty file makes readInt throw EOFException and the sequence starts at 0. Any
            // other read failure is reported.
            value = 0;
            DataInputStream input = null;
            try {
                input = new DataInputStream(new FileInputStream(file));
                value = input.readInt();
            }
            catch (IOException ex) {
                if (file.exists() && file.length() > 0)
                    throw new SequenceException(ex);
            }
            finally{
                IOUtils.closeQuietly(input);
            }
        }

        /**
         * Вернуть следующее значение последовательности
         * @return Следующее значение последовательности
         */
        @Override
        public final synchronized int nextValue() throws SequenceException{
            // The new value is written before the in-memory counter advances. If the write fails,
            // the counter is unchanged and the same number is issued on the next call.
            // FileOutputStream truncates the file, so it always holds a single 4-byte int. At
            // Integer.MAX_VALUE the next value wraps to Integer.MIN_VALUE.
            DataOutputStream output = null;
            try {
                output = new DataOutputStream(new FileOutputStream(file));
                output.writeInt(value+1);
            }
            catch (IOException ex) {
                throw new SequenceException(ex);
            }
            finally{
                IOUtils.closeQuietly(output);
            }
            value += 1;
            return value;
        }

        /**
         * Файл последовательности
         */
        private File file;

        /**
         * Значение последовательности
         */
        private int value;

        /**
         * Менеджер последовательностей
         */
        private SequenceManager manager;

        /**
         * Вернуть текущее значение
         * @return
         */
        @Override
        public final synchronized int getValue() {
            // Returns the last value issued or set; the file is not re-read.
            return value;
        }

        /**
         * Установить значение в файл последовательности
         * @param value Значение
         * @throws SequenceException
         */
        @Override
        public final synchronized void setValue(int value) throws SequenceException {
            // Memory is updated before the write, so if the write fails the in-memory value is
            // already the new one while the file keeps the old one.
            this.value = value;
            DataOutputStream output = null;
            try {
                output = new DataOutputStream(new FileOutputStream(file));
                output.writeInt(value);
            }
            catch (IOException ex) {
                throw new SequenceException(ex);
            }
            finally{
                IOUtils.closeQuietly(output);
            }
        }
    }

    /**
     * Одиночка менеджера последовательностей
     */
    private static SequenceManager instance;

    /**
     * Директория хранения файлов последовательностей
     */
    private File directory;

    /**
     * Перечень инициализированных последовательностей
     */
    private final Map<String, Sequence> sequences = new HashMap<>();

}
