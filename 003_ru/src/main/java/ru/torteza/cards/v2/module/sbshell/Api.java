package ru.torteza.cards.v2.module.sbshell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** @class Api
 *
 * Класс, предоставляющий api для взаимодействия с sb_shell
 */
class Api {
    /** @var PILOT_NAME
     *
     * Имя исполняемого файла sb_shell
     */
    public static final String PILOT_NAME = Config.getWithDef("process.name", "sb_pilot");
    /** @var PILOT_PATH
     *
     * Корень папки с файлами sb_shell
     */
    public static final String PILOT_PATH = Config.getWithDef("app.path", (Utils.getAppHome()+File.separator+"sb_pilot"));
    /** @var RESULT_FILE_PATH
     *
     * Путь к файлу с результатом выполнения операци 
     */
    public static final String RESULT_FILE_PATH = PILOT_PATH + File.separator + Config.getWithDef("file.result.name", "e");
    /** @var CHEQUE_FILE_PATH
     *
     * Путь к файлу с распечатываемым чеком
     */
    public static final String CHEQUE_FILE_PATH = PILOT_PATH + File.separator + Config.getWithDef("file.cheq.name", "p");
    
    /** 
     * @var String script
     *
     * Путь к скрипту запуска sb_pilot 
     */
    private final String script = Utils.getAppHome() + File.separator + "bin" + File.separator + "sb.sh";

    private final Logger log = Logger.getLogger("cardmodule");

    /**
     * Операци покупки.
     *
     * @param amount - сумма операции в копейках
     * @param executingTimeout - таймаут завершения работы процесса 
     * @return результат выполнения операции или null. В последнем случае процесс не смог завершить работу
     */
    public synchronized OpResult purchase(long amount, long executingTimeout) {
        // Arguments after the script are the operation code, the amount and 0. For 15000 kopecks
        // the command is "<script> 1 15000 0". exec splits the string on whitespace, so a script
        // path containing spaces would break the command.
        return execute(String.format("%s 1 %d 0", script, amount), executingTimeout);
    }

    /**
     * Закрытие дня
     *
     * @param executingTimeout - таймаут завершения работы процесса
     * @return результат выполнения операции или null. В последнем случае процесс не смог завершить работу
     */
    public synchronized OpResult closeDay(long executingTimeout) {
        return execute(String.format("%s 7 0 0", script),executingTimeout);
    }

    /**
     * Проверка доступности терминала 
     *
     * @param executingTimeout - таймаут завершения работы процесса
     * @return результат выполнения операции или null. В последнем случае процесс не смог завершить работу
     */
    public synchronized OpResult checkReadiness(long executingTimeout) {
        // Code 26 is also run by the pinpad checker. The three operations are synchronized on this
        // Api, so a readiness check waits until a running purchase or day close ends.
        return execute(String.format("%s 26 0 0",script), executingTimeout);
    }

    /**
     * Остановка текущей операции
     *
     * @return true при успешной остановке процесса, иначе false
     */
    public boolean cancel(){
        try {
            // Not synchronized, so it can run while purchase or closeDay holds the lock and waits
            // for the process.
            Process exec = Runtime.getRuntime().exec("killall sb_pilot");
            exec.waitFor();
            int i = exec.exitValue();
            // killall also exits non-zero when no matching process exists, so cancelling with
            // nothing running reports false.
            if (i == 0){
                return true;
            } else {
                log.error("Can't cancell current operation. Exit code: " + i);
                return false;
            }
        } catch (IOException | InterruptedException ex) {
            log.error("Can't cancell current operation", ex);
            return false;
        }
    }

    /**
     * Проверка конфигурации
     *
     * @return true если конфигурация корректна
     */
    public boolean isCorrectConfig(){
        File s = new File(script);
        // Only the launch script is checked; the pilot folder and the result files are not.
        if (!s.exists() || !s.isFile() || !s.canExecute()){
            return false;
        }
        return true;
    }

    /**
     * Проверка запущенности процесса
     *
     * @param executingTimeout - таймаут ожидания результата
     * @return true если еще выполняется или false
     * @throws Api.ApplicationException 
     */
    public boolean isRunning(long executingTimeout) throws ApplicationException {
        try {
            // pidof prints PIDs only when a process with that name exists, so any buffered output
            // means it is running.
            Process exec = Runtime.getRuntime().exec("pidof "+PILOT_NAME);
            try(InputStream inputStream = exec.getInputStream()) {
                // The boolean from waitFor is ignored. If pidof has not finished within the
                // timeout, the output buffered by then decides the answer.
                exec.waitFor(executingTimeout, TimeUnit.MILLISECONDS);
                return inputStream.available() > 0;
            }
        } catch (IOException ex) {
            throw new Api.ApplicationException("Can't run pidoff", ex);
        } catch (InterruptedException ex) {
            throw new Api.ApplicationException("Can't run pidoff", ex);
        }
    }

    /**
     * Выполнение операции
     *
     * @param command - команда для выполнения в виде sb.sh ...
     * @param executingTimeout - таймаут завершения процесса
     * @return результат операции или null в случае ошибки или таймаута
     */
    private synchronized OpResult execute(String command, long executingTimeout){
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            // If the process is still alive after the timeout, exitValue throws
            // IllegalThreadStateException, which the catch below turns into null.
            process.waitFor(executingTimeout, TimeUnit.MILLISECONDS);

            int exitStatus = process.exitValue();
            switch (exitStatus){
                // Status 255 is only logged; the result files are still read and parsed.
                case 255:{
                    log.error("Can't create file in /var/lock/.");
                }
            }
            // Both files sit at fixed paths shared by every operation, which is why execute and
            // its callers are synchronized.
            File exchange = new File(RESULT_FILE_PATH);
            // A missing or unreadable file leaves an empty string, and an empty exchange text
            // makes parseResult return null.
            String exch = "";
            if (exchange.exists() && exchange.isFile() && exchange.canRead()){
                exch = new String(Files.readAllBytes(Paths.get(RESULT_FILE_PATH)), "koi8-r");
            }
            File cheque = new File(CHEQUE_FILE_PATH);
            String cheq = "";
            if (cheque.exists() && cheque.isFile() && cheque.canRead()) {
                cheq = new String(Files.readAllBytes(Paths.get(CHEQUE_FILE_PATH)), "koi8-r");
            }

            return OpResult.parseResult(exch, cheq, exitStatus);
        } catch (Exception ex) {
            // Timeouts, I/O errors and parse failures all end here; callers only see null.
            log.error("Can't execute command", ex);
            return null;
        } finally {
            if (process != null) {
                process.destroyForcibly();
                try {
                    process.waitFor();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                closeStreams(process);
            }
        }
    }

    private void closeStreams(Process process) {
        try {
            process.getInputStream().close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (IOException ex) {
            log.error("Can't close process streams", ex);
        }
    }

    /** @class ApplicationException */
    public class ApplicationException extends Exception {

        private static final long serialVersionUID = -6684829185534768320L;

        /**
         * Inner, not static: an instance needs an enclosing Api, which the throws in isRunning
         * supply implicitly.
         */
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
