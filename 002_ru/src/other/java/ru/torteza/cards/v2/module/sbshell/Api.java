/*
 * Drives the external sb_pilot program through the sb.sh script. Each operation runs the script
 * with an operation code and arguments and waits up to a timeout. It then reads the result file
 * and the cheque file as koi8-r text and hands both, with the exit code, to OpResult.parseResult.
 * The purchase, closeDay and checkReadiness methods and execute are synchronized on the Api
 * instance, so one instance runs at most one script at a time; cancel and isRunning are not
 * synchronized and can run while a script is in progress. File locations come from Config, with
 * defaults under the application home.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Класс для управления sb_pilot.
 * Содержит в себе методы для запуска sb_pilot и чтения его результирующих файлов
 * 
 */
class Api {
    
    /**
     * Process name that isRunning looks up through pidof; the key process.name overrides the
     * default.
     */
    public static final String PILOT_NAME = Config.getWithDef("process.name", "sb_pilot");
    /**
     * Directory holding the result and cheque files; defaults to sb_pilot under the application
     * home.
     */
    public static final String PILOT_PATH = Config.getWithDef("app.path", 
            Utils.getAppHome() + File.separator + "sb_pilot");
    /**
     * With no config entries this resolves to <home>/sb_pilot/e, and the cheque path below
     * resolves to <home>/sb_pilot/p.
     */
    public static final String RESULT_FILE_PATH = PILOT_PATH
            + File.separator + Config.getWithDef("file.result.name", "e");
    public static final String CHEQUE_FILE_PATH = PILOT_PATH
            + File.separator + Config.getWithDef("file.cheq.name", "p");
    
    /**
     * Runtime.exec splits the command string on whitespace, so this path must not contain spaces.
     */
    private final String script = 
            Utils.getAppHome() + File.separator + "bin" + File.separator + "sb.sh";
    
    private final Logger log = Logger.getLogger("cardmodule");

    
    /**
     * Совершить операцию оплаты.
     * @param amount Сумма операции
     * @param executingTimeout Таймаут на выполнение sb_pilot. 
     * Если операция не завершилась за указанное время, то вернется null.
     * @return OpResult
     */
    public synchronized OpResult purchase(long amount, long executingTimeout) {
        // Operation code 1 with the amount as first argument; for amount 15000 the command is
        // <home>/bin/sb.sh 1 15000 0.
        return execute(String.format("%s 1 %d 0", script, amount), executingTimeout);
    }
    
    
    /**
     * Закрыть смену.
     * @param executingTimeout таймаут.
     * @return
     */
    public synchronized OpResult closeDay(long executingTimeout) {
        return execute(String.format("%s 7 0 0", script), executingTimeout);
    }

    
    /**
     * Запрос готовности pinpad
     * @param executingTimeout таймаут.
     * @return
     */
    public synchronized OpResult checkReadiness(long executingTimeout) {
        return execute(String.format("%s 26 0 0", script), executingTimeout);
    }
    

    /**
     * Отмена платежа
     * @return
     */
    public boolean cancel() {
         
        Process process;
        try {
            // Not synchronized, so it can run while a purchase blocks inside execute holding the
            // monitor, which is what lets the running program be stopped.
            process = Runtime.getRuntime().exec("killall sb_pilot");
            // killall must end before exitValue is called, because exitValue throws
            // IllegalThreadStateException for a process still running.
            process.waitFor();
            
            int exitValue;
            if ((exitValue = process.exitValue()) == 0)
                return true;
            log.error("Can't cancell current operation. Exit code: " + exitValue);
        } catch (IOException | InterruptedException ex) {
            log.error("Can't cancell current operation", ex);
        }
        
        return false;
    }
    
    
    /**
     * Проверить корректность настройки сценария для вызова sb_pilot
     * @return
     */
    public boolean isCorrectConfig() {
        File scriptFile;
        // The configuration counts as correct only when the script exists, is a regular file and
        // is executable.
        if ((scriptFile = new File(script)).exists() && 
                scriptFile.isFile() && 
                scriptFile.canExecute())
            return true;
        return false;
    }
    
    
    /**
     * Узнать не запущен ли sb_pilot в данный момент.
     * @throws ApplicationException в случае исключения при запуске pidof
     */
    public boolean isRunning(long executingTimeout) throws ApplicationException {
        try {
            // pidof prints the ids of matching processes, so any bytes ready on stdout mean the
            // program is running; if pidof has not finished within the timeout, nothing may be
            // available yet and the answer is false.
            Process process = Runtime.getRuntime().exec("pidof " + PILOT_NAME);
            try (InputStream stdout = process.getInputStream()) {
                process.waitFor(executingTimeout, TimeUnit.MILLISECONDS);
                return stdout.available() > 0;
            }
            
        } catch (IOException | InterruptedException ex) {
            throw new ApplicationException("Can't run pidoff", ex);
        }
    }
        
    
    /**
     * Returns null when the script outlives the timeout, because exitValue then throws
     * IllegalThreadStateException, which the catch below handles. It also returns null when
     * reading fails, when parseResult throws, or when the result text does not match the template.
     */
    private synchronized OpResult execute(String command, long executingTimeout) {
        OpResult res = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor(executingTimeout, TimeUnit.MILLISECONDS);
            
            // если в коде завершения 255, значит не удалось создать файл в /var/lock/
            int exitValue;
            // Exit code 255 is only logged; the files are still read and parsed.
            if ((exitValue = process.exitValue()) == 255) {
                log.error("Can't create file in /var/lock/.");
            }
            
            // get exchange result
            File exchange = new File(RESULT_FILE_PATH);
            // A missing or unreadable file leaves an empty string; an empty result text never
            // matches the template, so parseResult returns null.
            String exch = "";
            if (exchange.exists() && exchange.isFile() && exchange.canRead())
                exch = new String(Files.readAllBytes(Paths.get(RESULT_FILE_PATH)), "koi8-r");

            // get cheque
            File cheque = new File(CHEQUE_FILE_PATH);
            String cheq = "";
            if (cheque.exists() && cheque.isFile() && cheque.canRead())
                cheq = new String(Files.readAllBytes(Paths.get(CHEQUE_FILE_PATH)), "koi8-r");

            res = OpResult.parseResult(exch, cheq, exitValue);
    
        } catch (Exception ex) {
            log.error("Can't execute command", ex);
        } finally {
            if (process != null) {
                // Runs on every path, including timeout, so a hung script is killed; waitFor then
                // blocks until it has ended, and an interrupt is restored on the thread rather
                // than lost.
                process.destroyForcibly();
                try {
                    process.waitFor();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                closeStreams(process);
            }
        }
        return res;
    }

    /**
     * Closes the pipes to the child; if one close throws, the streams after it stay open.
     */
    private void closeStreams(Process process) {
        try {
            process.getInputStream().close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (IOException ex) {
            log.error("Can't close process streams", ex);
        }
    }

    
    /**
     * Inner, non-static class, so an instance needs an enclosing Api; isRunning wraps pidof
     * failures in it.
     */
    public class ApplicationException extends java.lang.Exception {

        private static final long serialVersionUID = -6684829185534768320L;

        public ApplicationException(String message) {
            super(message);
        }

        public ApplicationException(String message, Throwable cause) {
            super(message, cause);
        }

        public ApplicationException(Throwable cause) {
            super(cause);
        }
    }
    
}
