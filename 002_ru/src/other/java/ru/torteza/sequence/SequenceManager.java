/*
 * Hands out named integer counters, each persisted as its own file inside one directory. A caller
 * first obtains the singleton with getInstance, then calls createManager with the directory, and
 * only after that calls getSequence; until then getSequence throws. Each counter is created once,
 * cached by name, and shared afterwards, so all callers advance the same file under the same lock.
 */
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

public class SequenceManager {

    /**
     * Lazily created in getInstance and never reset; it holds no directory until createManager is
     * called on it.
     */
    private static SequenceManager instance;

    private final Map<String, Sequence> sequences = new HashMap<>();

    private File sequenceDir;

    /**
     * Stores the directory returned by FileUtil.checkDir, wrapping any failure in a
     * SequenceException.
     */
    public void createManager(String dir) throws SequenceException {
        try {
            sequenceDir = FileUtil.checkDir(dir);
        } catch (Exception ex) {
            throw new SequenceException(ex);
        }
    }

    /**
     * Быстрый доступ без проверки
     *
     * @param name
     * @return получает последовательное значение
     */
    public static int getValueQuietly(String name) {
        // Returns 0 instead of throwing, including when the manager has no directory yet, so a 0
        // cannot be told apart from a failure.
        try {
            return getInstance().getSequence(name).next();
        } catch (SequenceException ex) {
            return 0;
        }
    }

    /**
     * Synchronized so that two threads asking for a new name cannot each create their own
     * FileSequence for the same file.
     */
    public synchronized Sequence getSequence(String name) throws SequenceException {

        if (sequenceDir == null)
            throw new SequenceException("Manager must be inited");

        if (sequences.containsKey(name))
            return sequences.get(name);

        // The name is appended unchanged to the directory path, so it becomes the file name.
        Sequence seq = new FileSequence(sequenceDir.getAbsolutePath() + File.separator + name);

        sequences.put(name, seq);

        return seq;

    }

    public static synchronized SequenceManager getInstance() throws SequenceException {

        if (instance == null)
            instance = new SequenceManager();

        return instance;
    }

    /**
     * Counter backed by a file holding one 4-byte big-endian int, written by DataOutputStream and
     * read back by DataInputStream.
     */
    private class FileSequence implements Sequence {

        private File sequenceFile;
        private int value;

        public FileSequence(String sequencePath) throws SequenceException {

            try {
                this.sequenceFile = FileUtil.checkFile(sequencePath);
            } catch (FileUtilException ex) {
                throw new SequenceException(ex);
            }

            // A missing or empty file makes readInt throw, so the counter starts at 0.
            this.value = 0;

            DataInputStream input = null;

            try {
                input = new DataInputStream(new FileInputStream(sequenceFile));
                value = input.readInt();
            } catch (IOException e) {
                // a missing or empty file is a new counter; any other read failure is reported
                if (sequenceFile.exists() && sequenceFile.length() > 0)
                    throw new SequenceException(e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }

        @Override
        public synchronized int next() throws SequenceException {

            DataOutputStream output = null;

            try {
                // The file is truncated and rewritten with value + 1 before the in-memory value
                // moves, so a failed write leaves current() unchanged. For example, value 41
                // writes 42 and then returns 42.
                output = new DataOutputStream(new FileOutputStream(sequenceFile));
                output.writeInt(value + 1);
            } catch (IOException ex) {
                throw new SequenceException(ex);
            } finally {
                IOUtils.closeQuietly(output);
            }

            value++;

            return value;
        }

        @Override
        public synchronized int current() {
            return value;
        }

        @Override
        public synchronized void setCurrent(int value) throws SequenceException {

            // The new value is kept in memory before the write, so after an IOException current()
            // already returns it, even though the file may still hold the old value.
            this.value = value;

            DataOutputStream output = null;

            try {
                output = new DataOutputStream(new FileOutputStream(sequenceFile));
                output.writeInt(value);
            } catch (IOException ex) {
                throw new SequenceException(ex);
            } finally {
                IOUtils.closeQuietly(output);
            }

        }

    }

}
