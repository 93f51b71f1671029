/*
 * Runs a PPP control script for connect and disconnect, and reports the script's exit status as an
 * OperationResult. connect, disconnect and disconnectAll each start bin/script.sh in the terminal
 * directory with start-ppp or stop-ppp, ignoring the connection name. Each then passes the Process
 * to executeProcess, which waits for it on a shared three-thread pool with a 60-second limit. The
 * list, state and last-error queries return fixed values and do not touch the system.
 */
package ru.torteza.ppp;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.torteza.app.configuration.SystemProp;

class LinuxConnectionManager implements ConnectionManager {

    private ExecutorService executor;

    public LinuxConnectionManager() {
        // Up to three scripts can be awaited at once, and further waits queue. Because Future.get
        // starts timing right after submit, time spent in the queue counts against each caller's
        // 60 seconds.
        executor = Executors.newFixedThreadPool(3);
    }

    public String[] getConnectionsList() {
        // Always returns a one-element array holding a placeholder, never null or empty.
        return new String[] { "notavalible" };
    }

    public String[] getActiveConnectionsList() {
        return new String[] { "notavalible" };
    }

    public OperationResult connect(String name) {
        try {
            Process p = Runtime.getRuntime().exec(
                    SystemProp.getTerminalDir() + "/bin/script.sh start-ppp");
            // Any nonzero code sets the error flag: a script exit of 0 gives (0, false), an exit
            // of 1 gives (1, true), and a timeout gives (-3, true).
            int res = executeProcess(p);
            //Ok
            return new OperationResult(res, res != 0, "");
        } catch(IOException ex) {
            // Reached when the script cannot be started; -10 is distinct from the -1 to -3 codes
            // that executeProcess returns.
            return new OperationResult(-10, true, ex.getMessage());
        }
    }

    public OperationResult disconnect(String name) {
        try {
            Process p = Runtime.getRuntime().exec(
                    SystemProp.getTerminalDir() + "/bin/script.sh stop-ppp");
            int res = executeProcess(p);
            //Ok
            return new OperationResult(res, res != 0, "");
        } catch(IOException ex) {
            return new OperationResult(-10, true, ex.getMessage());
        }
    }

    public int getConnectionState(String name) {
        return ConnectionState.OK_DISCONNECTED;
    }

    public OperationResult getLastError() {
        return new OperationResult(0, false, null);
    }

    /**
     * Waits at most 60 seconds for the script. Returns its exit value once it exits, -1 on interrupt, -2 if
     * waiting failed and -3 on timeout. For -2 and -3 the process is destroyed.
     */
    private int executeProcess(Process proc) {
        ProcessExecutor pe = new ProcessExecutor(proc);
        // The wait runs on a pool thread because Process.waitFor has no limit here, while
        // Future.get lets this thread give up after 60 seconds.
        Future<Integer> ft = executor.submit(pe);
        try {
            int exitValue = ft.get(60, TimeUnit.SECONDS);
            //Ok
            return exitValue;
        } catch(InterruptedException ex) {
            // Restores the interrupt flag so that code higher up can still see the interruption.
            Thread.currentThread().interrupt();
            return -1;
        } catch(ExecutionException ex) {
            proc.destroy();
            return -2;
        } catch(TimeoutException ex) {
            proc.destroy();
            return -3;
        }
    }

    /**
     * Для контроля длительности выполнения.
     *
     */
    private class ProcessExecutor implements Callable<Integer> {

        private Process process;

        public ProcessExecutor(Process process) {
            if(process == null) {
                throw new IllegalArgumentException("Нуждаюсь в Process");
            }
            this.process = process;
        }

        /**
         * Blocks its pool thread until the script exits, so a timed-out script keeps that thread
         * until destroy ends it.
         */
        public Integer call() throws Exception {
            process.waitFor();
            return process.exitValue();
        }
    }

    public OperationResult disconnectAll() {
        try {
            Process p = Runtime.getRuntime().exec(
                    SystemProp.getTerminalDir() + "/bin/script.sh stop-ppp");
            int res = executeProcess(p);
            //Ok
            return new OperationResult(res, res != 0, "");
        } catch(IOException ex) {
            return new OperationResult(-10, true, ex.getMessage());
        }
    }
}
