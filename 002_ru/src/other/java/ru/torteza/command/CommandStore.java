/*
 * In-memory set of Commands backed by a file through Java serialization. The constructor loads the
 * set, and add and remove rewrite the whole file after each change. All public methods synchronize
 * on the instance, and get returns a snapshot array.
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

    private File file;
    private Set<Command> commands;
    private Logger log;

    public CommandStore(String fileName){
        // readData runs before log is assigned, so readData must not log.
        readData(fileName);
        log = Logger.getLogger("app");
        log.setAdditivity(false);
    }

    public synchronized void add(Command[] newCommands){
        log.info("Добавляю новые команды в хранилище: "+Arrays.toString(newCommands));
        // Null or empty input changes nothing and skips the disk write.
        if(newCommands != null && newCommands.length > 0){
            // The HashSet drops commands that are equal to ones it already holds.
            commands.addAll(Arrays.asList(newCommands));
            saveData();
        }
    }

    public synchronized Command[] get(){
        // Returns a new array, so changing it does not change the store.
        return commands.toArray(new Command[commands.size()]);
    }

    public synchronized void remove(Command cmd){
        if(cmd != null){
            // The file is rewritten even if cmd was not in the set.
            commands.remove(cmd);
            saveData();
        }
    }

    @SuppressWarnings({"unchecked"})
    private void readData(String fileName) {
        ObjectInputStream ois = null;
        try {
            // Any failure from FileUtil.checkFile becomes an IllegalArgumentException, so the
            // constructor fails.
            file = FileUtil.checkFile(fileName);
        } catch (FileUtilException ex) {
            throw new IllegalArgumentException("Ошибка при создании CommandStore", ex);
        }
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            // An unreadable file, for example empty or new, or content that is not a HashSet,
            // leaves commands null without an error, and the set below starts empty.
            if(obj instanceof HashSet) commands = (HashSet<Command>)obj;
        } catch (Exception e) {            
        } finally {
            if(ois != null){
                try{
                    ois.close();
                }catch(Exception ex0){}
            }
        }
        if(commands == null){
            commands = new HashSet<Command>();
        }
    }

    private void saveData(){
        ObjectOutputStream oos = null;
        try{
            // Overwrites the whole file with the current set. A failure is only logged, so memory
            // and disk can differ until the next successful save.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(commands);
        }catch(Exception ex){
            log.error("Ошибка при записи команд на диск", ex);
        }finally{
            if(oos != null){
                try{
                    oos.close();
                }catch(Exception ex0){}
            }
        }
    }

}
