/*
 * Runs a queue of dispense tasks one after another. start takes the first task and registers a
 * set-payout operation with its module. Each result reaching DispenseListener is stored and
 * triggers the next task. When the queue is empty, finish hands the requested sum, the confirmed
 * sum and every collected result to the PayoutListener. The deque and the results list are shared
 * state for the whole process.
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

class PayoutProcess {
	private static final Logger LOG = LoggerFactory.getLogger(PayoutProcess.class);
	private final Sum requested;
	private final Sum confirmed;
	private final Deque<PayoutTask> tasks;
	private final PayoutListener listener;
	private final List<OperationDispenseResult> results = new LinkedList<OperationDispenseResult>();
	
	public PayoutProcess(Sum requested, Sum confirmed, Deque<PayoutTask> tasks, PayoutListener listener){
		this.requested = requested;
		this.confirmed = confirmed;
		this.tasks = tasks;
		this.listener = listener;
	}
	
	public final void start() throws PayoutException {
		PayoutTask task = tasks.pollFirst();
		dispatch(task);
	}
	
	private void dispatch(PayoutTask task) throws PayoutException {
		LOG.info("Process next task: " + task.getModule() + "->" + task.getDenominations());
		task.getModule().addListener(new PayoutBySetOperation(task.getDenominations(), new DispenseListener()));
	}
	
	private void nextTask() {
		if (! tasks.isEmpty()) {
			PayoutTask task = tasks.pollFirst();
			try {
				// If registering a task fails, the error is logged and the following task is
				// tried, so one failing module does not stop the remaining tasks.
				dispatch(task);
			} catch (PayoutException ex) {
				LOG.error("Error on payout", ex);
				nextTask();
				return;
			}
		} else {
			LOG.info("All tasks complete, notify result");
			finish();
		}
	}
	
	private void finish() {
		LOG.info("Payout complete");
		listener.onResult(new PayoutResult(requested, confirmed, results));
	}
	
	final class DispenseListener implements OperationListener {
		private PayoutProcess owner = PayoutProcess.this; 
		@Override
		public final void onSums(List<Sum> sums) {
			LOG.info("Progress: " + sums);
		}

		@Override
		public final void onResult(OperationDispenseResult counts) {
			// The result is stored before moving on, so that finish includes it.
			owner.results.add(counts);
			owner.nextTask();
		}

		@Override
		public final void onBegin() {
			owner.finish();
		}

		@Override
		public final void onEnd() {
			owner.finish();
		}
		
	}
}
