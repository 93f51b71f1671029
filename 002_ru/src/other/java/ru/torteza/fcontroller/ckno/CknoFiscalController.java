/*
 * Queues cash-in and cash-out sums, saves them to disk, and sends them one at a time to the CKNO
 * device through CknoApi. The thread stored in the constructor runs the send loop. A
 * CknoPingThread scheduled every 30 seconds probes the device. The loop, the ping task and
 * register all lock on sync, so only one of them uses the API or the queue at a time. After each
 * pass the loop builds a fresh status from the ping times and the queue, and notifies listeners
 * when it differs from the previous status.
 */
package ru.torteza.fcontroller.ckno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.fcontroller.BaseFiscalController;
import ru.torteza.fcontroller.FiscalControllerStatus;

public class CknoFiscalController extends BaseFiscalController {

	/**
	 * The one lock shared by the loop, the ping task and register; the loop's wait on it lets the
	 * other two run in between passes.
	 */
	private final Object sync = new Object();
	private final CknoApi api = new CknoApi();
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private LinkedList<Sum> queue;
	private HashMap<String, Object> data;

	public CknoFiscalController(File dataFile, Logger log) {
		super(dataFile, log);
		// The thread only starts when a caller starts it through getThreads; this constructor does
		// not start it.
		threads.add(new Thread(this, "CknoFiscalControllerThread"));
	}

	public void run() {
		// register may already have loaded the file, so loading happens only when the queue is
		// still null.
		synchronized (sync) {
			if (queue == null) {
				readData();
			}
		}

		boolean isOperable = false;

		// Receives the status restored from disk, so the last successful ping time survives a
		// restart.
		CknoPingThread cknoPingThread = new CknoPingThread(sync, api, status, log);
		scheduler.scheduleAtFixedRate(cknoPingThread, 0, 30, TimeUnit.SECONDS);

		log.info("start Ckno controller");
		try {
			// The first ping is scheduled with no delay, so this pause usually lets it finish
			// before the queue is looked at.
			Thread.sleep(5000);
			while (!Thread.currentThread().isInterrupted()) {
				synchronized (sync) {

					try {
						if (!queue.isEmpty()) {
							// Sends only while the latest ping succeeded. The head sum is removed
							// only after sendEvent returns, so a sum whose send throws IOException
							// stays first and is retried on the next pass.
							if (!isErrorPing(cknoPingThread.getLastSuccessPing(), cknoPingThread.getLastPing())) {
								Sum sum = queue.getFirst();
								log.info("need to send: " + sum);
								api.sendEvent(sum.getType(), sum.getValue());
								log.info("success sending: " + sum);
								queue.remove(sum);
								updateData();
							}
						}

					} catch (IOException ex) {
						log.error(ex);
					} finally {
						Date lastSuccessPing = cknoPingThread.getLastSuccessPing();
						Date lastPing = cknoPingThread.getLastPing();

						boolean errorPing = isErrorPing(lastSuccessPing, lastPing);
						// For example, a last success 31 minutes before the latest ping attempt
						// gives operable false.
						boolean operable = lastSuccessPing != null && lastPing != null && lastPing.getTime() - lastSuccessPing.getTime() < 30 * 60 * 1000;

						if (operable != isOperable) { // поменялось состояние
							// Recomputed only when operable differs from the stored flag. Once the
							// flag is true, it stays true while operable holds, even if sums queue
							// up or a ping fails.
							isOperable = operable && queue.isEmpty() && !errorPing; //ПКНО считаем исправным, если: последний успешный пинг не позднее 30 минут от последнего запроса, у нас очередь сумм пустая, и пинг не ошибочный
						}
						FiscalControllerStatus newStatus = new FiscalControllerStatus(isOperable, !errorPing, (short) queue.size(), lastSuccessPing);
						if (!Objects.equals(status, newStatus)) {
							status = newStatus;
							notifyStatus(newStatus);
							updateData();
						}
					}
					// Releases sync for up to 10 seconds, so the ping task and register can take
					// it, and then repeats the pass.
					sync.wait(10000);
				}
			}
		} catch (InterruptedException ex) {
			log.error("interrupted");
			// Restores the interrupt flag, then saves the queue and status and stops the scheduler
			// and the API.
			Thread.currentThread().interrupt();
		}
		
		log.info("stop Ckno controller");
		updateData();
		scheduler.shutdown();
		api.close();
	}

	/**
	 * Type 1 marks cash-in and type 2 marks cash-out; the ping uses type 0 with value 0.
	 */
	public void registerCashIn(Integer sum) {
		register(sum, 1);
	}
	public void registerCashOut(Integer sum) {
		register(sum, 2);
	}

	public void open() throws IOException {
		api.open();
	}

	public void close() {
		api.close();
	}

	/**
	 * The file holds a HashMap with the entries "queue" and "status". Any entry that is missing or
	 * could not be read is replaced with an empty default.
	 */
	@SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
	private void readData() {
		if (dataFile != null) {
			log.info("start reading data from disk");
			try (FileInputStream fis = new FileInputStream(dataFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
				Object obj = ois.readObject();
				if (obj instanceof Map) {
					data = (HashMap<String, Object>) obj;
					queue = (LinkedList<Sum>) data.get("queue");
					status = (FiscalControllerStatus) data.get("status");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				// an unreadable file is kept aside so the pending sums in it are not overwritten
				if (dataFile.exists()) {
					File kept = new File(dataFile.getPath() + "." + System.currentTimeMillis() + ".bad");
					if (dataFile.renameTo(kept)) {
						log.error("unreadable data file kept as " + kept);
					} else {
						log.error("cannot keep unreadable data file " + dataFile);
					}
				}
			}
			log.info("end reading data from disk");
		}
		if (data == null) {
			data = new HashMap<>();
		}
		if (status != null) {
			// A restored status starts as not operable and offline, so listeners see the device as
			// down until the loop computes a fresh status.
			status.setOperable(false);
			status.setOnline(false);
			notifyStatus(status);
		}
		if (queue == null) {
			queue = new LinkedList<>();
		}
	}

	/**
	 * Rewrites the whole file with the current queue and status. A failure is logged by message
	 * only, and the data stays in memory.
	 */
	private void updateData() {
		if (dataFile != null) {
			try (FileOutputStream fos = new FileOutputStream(dataFile); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				data.put("queue", queue);
				data.put("status", status);
				oos.writeObject(data);
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
		}
	}

	/**
	 * A null sum is ignored. Each sum is saved to disk at once, and listeners receive the same
	 * status object with its queue size updated.
	 */
	private void register(Integer sum, int type) {
		if (sum != null) {
			synchronized (sync) {
				if (queue == null) {
					readData();
				}
				Sum s = new Sum(sum, type);
				log.info("added sum to the queue: " + s);
				queue.add(s);
				if (status != null) {
					status.setQueueSize((short) queue.size());
					notifyStatus(status);
				}
				updateData();
			}
		}
	}

	/**
	 * True when no ping has ever succeeded, or when the last success is older than the latest
	 * attempt. A successful ping sets both to the same Date, so the times are equal and the result
	 * is false.
	 */
	private boolean isErrorPing(Date lastSuccessPing, Date lastPing) {
		return lastSuccessPing == null || (lastPing != null && lastSuccessPing.getTime() < lastPing.getTime());
	}

}
