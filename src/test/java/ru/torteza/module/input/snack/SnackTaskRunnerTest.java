/*
 * Wraps a recording context in ContextWrapper and runs one Task2 through its cheque context. The
 * task's execute reports whether its own thread is a daemon, and its onComplete completes a future
 * with that answer. The test waits at most 20 seconds, so a task that never completes fails by
 * timeout instead of hanging the run.
 */
package ru.torteza.module.input.snack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.torteza.app.task.Task2;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * The stop after a sale: the snack sale's own task runner (as SnackSaleModule builds it) runs its
 * tasks on threads that keep no process alive.
 */
class SnackTaskRunnerTest {

    @Test
    void saleTasksRunOnThreadsThatEndWithTheKiosk() throws Exception {
        HeadlessSkin.install();
        CompletableFuture<Object> done = new CompletableFuture<>();
        try {
            new ContextWrapper(HeadlessSkin.recordingContext(new ArrayList<>())).getChequeContext().execute(new Task2() {
                @Override
                public String getTitle() {
                    return "dispense";
                }

                @Override
                public Object execute() {
                    return Thread.currentThread().isDaemon();
                }

                @Override
                public void onComplete(Object result) {
                    done.complete(result);
                }
            });
            // The result is Boolean.TRUE only if execute ran on a daemon thread; if nothing
            // arrives in time, get throws.
            assertEquals(Boolean.TRUE, done.get(20, TimeUnit.SECONDS));
        } finally {
            HeadlessSkin.remove();
        }
    }
}
