/*
 * Runs a background loop that drains a PersistentOperationQueue to a QueuedServerConnector. On
 * each pass it first gives every registered OperationsHandler the combined contents of the local
 * queue and the connector's own queue. It then sends operations and group operations, and sends
 * money collections only once both of those lists are empty. The loop runs until the thread is
 * interrupted, then closes the queue. Listeners must be added before the thread starts, because
 * the listener set is not synchronised.
 */
package ru.torteza.system.util.fraud;

import java.util.LinkedHashSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import ru.torteza.application.OperationsHandler;
import ru.torteza.cash.control.CashManager;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.ThreadUtil;

/**
 * Реализация потока-агента, который периодически проверяет fraud-очередь на наличие неотправленных операций и
 * отправляет те из них, у которых истек таймаут правила fraud-контроля. Отправленные операции удаляются из очереди.
 * При наличии ошибок купюроприемника все операции отправляются сразу с флагом блокировки fraud. Инкассации
 * отправляются только когда в очереди не осталось операций.
 */
public final class FraudQueueAgent implements Runnable {

	/**
	 * Local store of items waiting for their fraud-control timeout; an item is removed only after
	 * client.process accepts it.
	 */
	private PersistentOperationQueue queue;
	private QueuedServerConnector client;
	private Logger logger;
	/**
	 * Kept in insertion order, so handlers are notified in the order they were added, and a
	 * handler added twice is called once.
	 */
	private LinkedHashSet<OperationsHandler> listeners;

	/**
	 * Инициализация потока.
	 * 
	 * @param queue
	 *            ссылка на {@link PersistentOperationQueue} из которой буду выбирать операции
	 * @param clientInterface
	 *            ссылка на QueuedServerConnector через который будет идти отправка
	 */
	public FraudQueueAgent(PersistentOperationQueue queue, QueuedServerConnector clientInterface) {
		if (queue == null) {
			throw new IllegalArgumentException("Нуждаюсь в FraudQueue");
		}
		if (clientInterface == null) {
			throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
		}
		this.queue = queue;
		this.client = clientInterface;
		listeners = new LinkedHashSet<OperationsHandler>();
		logger = Logger.getLogger("net");
	    // Stops the "net" logger's messages from also reaching parent appenders.
	    logger.setAdditivity(false);
	}

	public final void addListener(OperationsHandler listener) {
		if (listener != null)
			listeners.add(listener);

	}

	@Override
	public
	final void run() {
		logger.info("Start FraudQueueAgent thread ");
		// Each pass ends with a 5 s pause. An InterruptedException re-sets the flag, which ends
		// the loop. Any other error is logged and followed by a 10 s pause before the next pass.
		while (!Thread.currentThread().isInterrupted())
			try {
				// обновляем интерфейс
				try {
					// Merges the local items with those already handed to the connector, so
					// handlers see everything not yet delivered.
					Operation[] operations = ArrayUtils.addAll(queue.getOperations(), client
							.getQueue().getOperations());
					GroupOperation[] groupOperations = ArrayUtils.addAll(queue.getGroupOperations(),
							client.getQueue().getGroupOperations());
					MoneyCollection[] moneyCollection = ArrayUtils.addAll(queue.getMoneyCollections(),
							client.getQueue().getMoneyCollections());
					for (OperationsHandler handler : listeners) {
						handler.handleOperations(operations, groupOperations, moneyCollection);
					}
				} catch (Exception e) {
					// A listener failure is only logged, so the sending steps below still run.
					logger.error(e, e);
				}

				// Money collections go last because sendMoneyCollections checks whether operations
				// and group operations are still waiting.
				sendOperations();
				sendGroupOperations();
				sendMoneyCollections();
				Thread.currentThread().sleep(5000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			} catch (Throwable e) {
				logger.error(e, e);
				ThreadUtil.sleep(10000);
			}
		queue.close();
		logger.info("Stop thread");
	}

	private void notifyListeners() {
		try {
			Operation[] operations = ArrayUtils.addAll(queue.getOperations(), client
					.getQueue().getOperations());
			GroupOperation[] groupOperations = ArrayUtils.addAll(queue.getGroupOperations(),
					client.getQueue().getGroupOperations());
			MoneyCollection[] moneyCollection = ArrayUtils.addAll(queue.getMoneyCollections(), client.getQueue().getMoneyCollections());
			for (OperationsHandler handler : listeners) {
				handler.handleOperations(operations, groupOperations, moneyCollection);
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	private void sendOperations() throws ConnectorException {
		Operation[] operations = queue.getOperations();
		if (operations != null && operations.length > 0) {
			// Any bill acceptor rejection causes every queued operation to be sent now, with no
			// timeout wait and with the fraud-block bit set.
			int rejectedCount = CashManager.getInstance().getRejectedCount();
			if (rejectedCount > 0) {
				logger.info("Ошибок купюроприемника " + rejectedCount + ", ставлю блокировку fraud");
				for (Operation operation : operations) {
					// флаг блокировки fraud
					operation.setFlags(operation.getFlags() | 0x40);
					client.process(operation);
					// Each operation is removed right after it is processed. If process throws,
					// the operations already sent are gone from the queue and the rest stay for a
					// later pass.
					queue.removeOperations(new Operation[] { operation });
				}
				return;
			}

			for (Operation operation : operations) {
				// An operation with no rule is sent at once. Otherwise it waits until date plus
				// sendTimeout seconds: an operation dated 10:00:00 with a 30 s timeout is sent on
				// the first pass after 10:00:30.
				if (operation.getFraudControlRule() == null
						|| System.currentTimeMillis() > operation.getDate().getTime()
								+ operation.getFraudControlRule().getSendTimeout() * 1000) {
					client.process(operation);
					queue.removeOperations(new Operation[] { operation });
				}
			}
		}
	}

	private void sendGroupOperations() throws ConnectorException {
		// Same rules as sendOperations, applied to group operations.
		GroupOperation[] operations = queue.getGroupOperations();
		if (operations != null && operations.length > 0) {
			int rejectedCount = CashManager.getInstance().getRejectedCount();
			if (rejectedCount > 0) {
				logger.info("Ошибок купюроприемника " + rejectedCount + ", ставлю блокировку fraud");
				for (GroupOperation operation : operations) {
					// флаг блокировки fraud
					operation.setFlags(operation.getFlags() | 0x40);
					client.process(operation);
					queue.removeGroupOperations(new GroupOperation[] { operation });
				}
				return;
			}

			for (GroupOperation operation : operations) {
				if (operation.getFraudControlRule() == null
						|| System.currentTimeMillis() > operation.getDate().getTime()
								+ operation.getFraudControlRule().getSendTimeout() * 1000) {
					client.process(operation);
					queue.removeGroupOperations(new GroupOperation[] { operation });
				}
			}
		}
	}

	private void sendMoneyCollections() throws ConnectorException {
		Operation[] operations = queue.getOperations();
		GroupOperation[] groupOperations = queue.getGroupOperations();
		// Collections are held back while any operation or group operation is still queued, so
		// they always follow the operations before them.
		if ((operations == null || operations.length == 0) && (groupOperations == null || groupOperations.length == 0)) {
			MoneyCollection[] collections = queue.getMoneyCollections();
			if (collections != null && collections.length > 0) {
				for (MoneyCollection collection : collections) {
					// Collections are handed to the connector's own queue with
					// enqueueMoneyCollection, not sent directly with process.
					client.enqueueMoneyCollection(collection);
					queue.removeMoneyCollections(new MoneyCollection[] { collection });
				}
			}
		}
	}
}
