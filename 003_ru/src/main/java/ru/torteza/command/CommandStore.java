/*
 * Keeps a set of commands in memory and mirrors it to a file with Java serialization. The
 * constructor reads the file once and treats anything other than a stored HashSet as an empty
 * store. Each change through addCommands or removeCommand rewrites the whole file via save. The
 * public methods are synchronized on the instance, so a change and its write happen under one
 * lock.
 */
package ru.torteza.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.command.Command;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public class CommandStore {

    /**
     * File that save overwrites, resolved in the constructor.
     */
    private File storeFile;
    /**
     * Duplicate commands collapse according to Command's equals and hashCode.
     */
    private Set<Command> commands;
    private Logger log;

    /**
     * FileUtil problems become IllegalArgumentException. Any read failure, including a file
     * holding no serialized object such as an empty one, is swallowed and leaves the store empty.
     */
    public CommandStore(String storeFileName) {
        ObjectInputStream ois = null;
        try {
            storeFile = FileUtil.ensureFile(storeFileName);
            Object read;
            if ((read = (ois = new ObjectInputStream(new FileInputStream(storeFile))).readObject()) instanceof HashSet) {
                // The cast is unchecked: the set's elements are not verified to be Command
                // instances here.
                commands = (HashSet) read;
            }
        } catch (FileUtilException ffe) {
            throw new IllegalArgumentException("Ошибка при создании CommandStore", ffe);
        } catch (Exception ex) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ignore) {
                }
            }
        }

        if (commands == null) {
            commands = new HashSet<Command>();
        }

        // Additivity false keeps messages from this "app" logger from also reaching parent
        // appenders.
        log = Logger.getLogger("app");
        log.setAdditivity(false);
    }

    public final synchronized void addCommands(Command[] cmds) {
        // The log line is written even when cmds is null or empty, in which case nothing is stored
        // or saved.
        log.info("Добавляю новые команды в хранилище: "+Arrays.toString(cmds));
        if (cmds != null && cmds.length > 0) {
            commands.addAll(Arrays.asList(cmds));
            save();
        }
    }

    public final synchronized Command[] getCommands() {
        // Returns a new array, so callers can iterate it while other threads change the store.
        return commands.toArray(new Command[commands.size()]);
    }

    public final synchronized void removeCommand(Command cmd) {
        if (cmd != null) {
            // The file is rewritten even when cmd was not in the set.
            commands.remove(cmd);
            save();
        }
    }

    /**
     * Read commands from file
     */
    private void load(String storeFileName) {
        ObjectInputStream ois = null;
        try {
            storeFile = FileUtil.ensureFile(storeFileName);
            Object obj;
            if ((obj = (ois = new ObjectInputStream(new FileInputStream(storeFile))).readObject()) instanceof HashSet) {
                commands = (HashSet) obj;
            }
        } catch (FileUtilException ffe) {
            throw new IllegalArgumentException("Ошибка при создании CommandStore", ffe);
        } catch (Exception ex) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ignore) {
                }
            }
        }

        if (commands == null) {
            commands = new HashSet<Command>();
        }
    }

    /**
     * Writes the whole set over the previous file contents. On failure the error is only logged,
     * so the memory and the disk can differ.
     */
    private void save() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(storeFile));
            oos.writeObject(commands);
        } catch (Exception ex) {
            log.error("Ошибка при записи команд на диск", ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
