/*
 * Controls a PPP link on Linux by running an external shell script from the terminal directory
 * with start-ppp or stop-ppp, ignoring the connection name it is given. connect, disconnect and
 * disconnectAll each launch the script and hand the Process to executeProcess, which submits a
 * ProcessExecutor to the shared pool and waits up to 60 seconds. The exit code becomes an
 * OperationResult whose error flag is set for any non-zero code. Listing, state and last-error
 * queries return fixed values without running anything.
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

import ru.torteza.app.configuration.SystemProperties;

class LinuxConnectionManager implements ConnectionManager {
    /**
     * Created once in the constructor and shared by all script runs of this instance.
     */
    private ExecutorService executor;

    public LinuxConnectionManager(){
        // At most three script waits run at once; further submissions queue, and queue time counts
        // against the 60-second limit. Its threads do not keep the application alive after a stop.
        executor = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "ppp-script");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public String[] getConnectionsList() {
        // Fixed one-element placeholder, because connection names are not enumerated here.
        return new String[] {"notavalible"};
    }

    @Override
    public String[] getActiveConnectionsList() {
        return new String[] {"notavalible"};
    }

    @Override
    public OperationResult connect(String name) {
        try {
            // exec(String) splits the command on whitespace, so the script path and start-ppp
            // become separate arguments. Exit code 0 means success, and any other value marks an
            // error, including the negative wait codes from executeProcess.
            int res = executeProcess(Runtime.getRuntime().exec(SystemProperties.getTerminalDir()+"/bin/script.sh start-ppp"));
            return new OperationResult(res, (res != 0), "");
        }catch (IOException ex){
            // -10 marks a failure to launch the script, kept apart from the -1 to -3 wait codes of
            // executeProcess.
            return new OperationResult(-10, true, ex.getMessage());
        }
    }

    @Override
    public OperationResult disconnect(String name) {
        try {
            // The name is ignored, so this stops whatever link the script manages.
            int res = executeProcess(Runtime.getRuntime().exec(SystemProperties.getTerminalDir()+"/bin/script.sh stop-ppp"));
            return new OperationResult(res, (res != 0), "");
        }catch (IOException ex){
            return new OperationResult(-10, true, ex.getMessage());
        }
    }

    @Override
    public int getConnectionState(String name) {
        // Reports disconnected whether or not the script has started a link.
        return ConnectionState.OK_DISCONNECTED;
    }

    @Override
    public OperationResult getLastError() {
        return new OperationResult(0, false, null);
    }

    @Override
    public OperationResult disconnectAll() {
        try {
            // Same script call as disconnect, since a single stop-ppp run covers the one link.
            int res = executeProcess(Runtime.getRuntime().exec(SystemProperties.getTerminalDir()+"/bin/script.sh stop-ppp"));
            return new OperationResult(res, (res != 0), "");
        }catch (IOException ex){
            return new OperationResult(-10, true, ex.getMessage());
        }
    }

    /**
     * Returns the script's exit value, -1 if interrupted, -2 if waiting failed, -3 after 60
     * seconds; the last two destroy the process.
     */
    private int executeProcess(Process proc){
        ProcessExecutor pe = new ProcessExecutor(proc);
        Future<Integer> ft = executor.submit(pe);
        try {
            return ft.get(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it; unlike the other two failures,
            // the process is left running.
            Thread.currentThread().interrupt();
            return -1;
        }
        catch (ExecutionException e) {
            proc.destroy();
            return -2;
        }
        catch (TimeoutException e) {
            proc.destroy();
            return -3;
        }
    }

    private class ProcessExecutor implements Callable<Integer> {
        private Process process;

        public ProcessExecutor(Process process) {
            if (process == null)
                throw new IllegalArgumentException("Нуждаюсь в Process");
            this.process = process;
        }

        @Override
        public Integer call() throws Exception {
            // Blocks a pool thread until the script ends, so exitValue is read only after the
            // process has terminated.
            process.waitFor();
            return process.exitValue();
        }
    }
}
