/*
 * Runs a multi-module payout as a chain of callbacks: each module's result callback starts the
 * next task, so tasks dispense one at a time in deque order. Every dispense result goes into the
 * shared payout list. finish reports them all as one PayoutResult once the deque is empty or a
 * module reports an error.
 */
package ru.torteza.payout;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.hdw.dev.cashdisp.OperationListener;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;

/**
 * Выдача через несколько модулей: задания (модуль + что выдать) выполняются
 * по очереди, результаты собираются в один PayoutResult.
 */
class CascadeOperation {
    private static final Logger log = LoggerFactory.getLogger(CascadeOperation.class);

    private final Sum requested;
    private final Sum confirmed;
    private final Deque<CascadePayoutTask> tasks;
    private final PayoutListener listener;
    private final List<OperationDispenseResult> payout = new LinkedList<OperationDispenseResult>();


    public CascadeOperation(Sum requested, Sum confirmed, Deque<CascadePayoutTask> tasks, PayoutListener listener) {
        this.requested = requested;
        this.confirmed = confirmed;
        this.tasks = tasks;
        this.listener = listener;
    }

    /**
     * Expects at least one task. A PayoutException from the first module reaches the caller, while
     * one from a later module only skips that task.
     */
    public void start() throws PayoutException {
        CascadePayoutTask task = tasks.pollFirst();
        processTask(task);
    }

    private void processTask(CascadePayoutTask task) throws PayoutException {
        log.info("Process next task: " + task.getModule() + "->" + task.getPayout());
        // Each task gets its own Listener, and all of them write into the same payout list of this
        // operation.
        task.getModule().payout(new PayoutBySetOperation(task.getPayout(), new Listener()));
    }

    private void nextTask() {
        if (!tasks.isEmpty()) {
            CascadePayoutTask task = tasks.pollFirst();
            try {
                processTask(task);
            } catch (PayoutException ex) {
                log.error("Error on payout", ex);
                // A failed start moves straight to the next task, so the cascade ends only when a
                // module accepts a task or the deque runs out.
                nextTask();
            }
        } else {
            log.info("All tasks complete, notify result");
            finish();
        }
    }

    private void finish() {
        log.info("Payout complete");
        listener.onResult(new PayoutResult(requested, confirmed, payout));
    }

    private class Listener implements OperationListener {

        @Override
        public void onProgress(List<Sum> sums) {
            log.info("Progress: " + sums);
        }

        @Override
        public void onResult(OperationDispenseResult counts) {
            payout.add(counts);
            nextTask();
        }

        /**
         * A prepare error or error from any module ends the cascade at once: tasks still in the
         * deque are dropped and the result holds only earlier results.
         */
        @Override
        public void onPrepareError() {
            finish();
        }

        @Override
        public void onError() {
            finish();
        }
    }
}
