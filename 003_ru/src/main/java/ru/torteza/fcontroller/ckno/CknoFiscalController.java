/*
 * Queues cash-in and cash-out sums and forwards them one at a time to the device through CknoApi.
 * The queue and status are saved to dataFile after each change, so pending sums survive a restart.
 * run loads the saved data, schedules CknoPingThread every 30 seconds, then loops every 10
 * seconds, sending the head of the queue when pings are fresh and recomputing the status. The sync
 * lock guards the queue, data and status, and it is shared with the ping task and with register.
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
	 * Held by the send loop, register and every ping, so a ping never overlaps the sending of a
	 * queued sum.
	 */
	private final Object sync = new Object();

	private final CknoApi api = new CknoApi();

	/**
	 * A single-thread scheduler keeps pings from overlapping one another.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private LinkedList<Sum> queue;

	private HashMap<String, Object> data;

	public CknoFiscalController(File dataFile, Logger log) {
		super(dataFile, log);
		this.threads.add(new Thread(this, "CknoFiscalControllerThread"));
	}

	@Override
	public void run() {
		synchronized (sync) {
			// register may already have loaded the data file before run starts.
			if (queue == null) {
				readData();
			}
		}
		boolean isOperable = false;
		// status here is the one restored by readData, which gives the ping task its previous
		// success time.
		CknoPingThread cknoPingThread = new CknoPingThread(sync, api, status, log);
		scheduler.scheduleAtFixedRate(cknoPingThread, 0, 30, TimeUnit.SECONDS);
		log.info("start Ckno controller");
		try {
			Thread.sleep(1000 * 5); // 5 сек ожидания перед стартом, чтобы успел пройти первый пинг
			while (!Thread.currentThread().isInterrupted()) {
				synchronized (sync) {
					try {
						if (!queue.isEmpty()) {
							// While the last ping failed or none has succeeded yet, the sum stays
							// queued for a later pass.
							if (!isErrorPing(cknoPingThread.getLastSuccessPing(), cknoPingThread.getLastPing())) {
								Sum sum = queue.getFirst();
								log.info("need to send: " + sum);
								api.sendEvent(sum.getType(), sum.getValue());
								log.info("success sending: " + sum);
								// Removed only after the native send returns 1; on failure the sum
								// stays at the head, which keeps the order and retries it 10
								// seconds later.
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
						boolean operable;
						// operable means the last success is less than 30 minutes (1,800,000 ms)
						// before the last attempt; 35 minutes gives false. isOperable is
						// reassigned only when this differs, and it turns true only if the queue
						// is also empty and the last ping succeeded.
						if ((operable = lastSuccessPing != null && lastPing != null && lastPing.getTime() - lastSuccessPing.getTime() < 30 * 60 * 1000) != isOperable)
							isOperable = operable ? queue.isEmpty() && !errorPing : operable;
						FiscalControllerStatus newStatus = new FiscalControllerStatus(isOperable, !errorPing, (short) queue.size(), lastSuccessPing);

						// уведомляем слушателей только при изменении статуса
						if (!Objects.equals(status, newStatus)) {
							status = newStatus;
							notifyStatus(status);
							// Saving after each change keeps the persisted status in step with
							// what the listeners were told.
							updateData();
						}
					}
					// wait releases sync, so pings and register calls can run during the 10-second
					// pause; an interrupt here ends the loop.
					sync.wait(1000 * 10);
				}
			}
		} catch (InterruptedException e) {
			log.error("interrupted");
			Thread.currentThread().interrupt();
		}
		log.info("stop Ckno controller");
		// On stop, saves the data, stops scheduling pings, then closes the port.
		updateData();
		scheduler.shutdown();
		api.close();
	}

	@Override
	public void registerCashIn(Integer sum) {
		// Types 1 and 2 are the cashIn and cashOut codes listed for the native sendEvent.
		register(sum, 1);
	}

	@Override
	public void registerCashOut(Integer sum) {
		register(sum, 2);
	}

	@Override
	public void open() throws IOException {
		api.open();
	}

	@Override
	public void close() {
		api.close();
	}

	@SuppressWarnings("unchecked")
	private void readData() {
		if (dataFile != null) {
			log.info("start reading data from disk");
			try (FileInputStream fis = new FileInputStream(dataFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
				Object obj;
				// The expected content is a serialized map with "queue" and "status" entries; any
				// other object leaves the fields null, and the defaults below fill them.
				if ((obj = ois.readObject()) instanceof Map) {
					data = (HashMap<String, Object>) obj;
					queue = (LinkedList<Sum>) data.get("queue");
					status = (FiscalControllerStatus) data.get("status");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				// an unreadable file is kept aside so the pending sums in it are not overwritten
				if (dataFile.exists()) {
					// The current millis suffix keeps repeated failures from colliding on one
					// name.
					File kept = new File(dataFile.getPath() + "." + System.currentTimeMillis() + ".bad");
					if (dataFile.renameTo(kept))
						log.error("unreadable data file kept as " + kept);
					else
						log.error("cannot keep unreadable data file " + dataFile);
				}
			}
			log.info("end reading data from disk");
		}
		if (data == null)
			data = new HashMap<>();
		// сохранённый статус при запуске сбрасываем в неработоспособный и офлайн
		if (status != null) {
			// The restored status is changed in place and then broadcast, before the ping task or
			// send loop has run.
			status.setOperable(false);
			status.setOnline(false);
			notifyStatus(status);
		}
		if (queue == null)
			queue = new LinkedList<>();
	}

	private void updateData() {
		if (dataFile != null)
			try (FileOutputStream fos = new FileOutputStream(dataFile); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				data.put("queue", queue);
				data.put("status", status);
				oos.writeObject(data);
			} catch (Exception ex) {
				log.error(ex.getMessage());
			}
	}

	private void register(Integer sum, int type) {
		// Null sums are ignored; loading the data here keeps sums registered before run from
		// replacing the saved queue.
		if (sum != null) {
			synchronized (sync) {
				if (queue == null) {
					readData();
				}
				Sum s = new Sum(sum, type);
				log.info("added sum to the queue: " + s);
				queue.add(s);
				if (status != null) {
					// Listeners are told about the new queue size at once, instead of after the
					// next 10-second pass.
					status.setQueueSize((short) queue.size());
					notifyStatus(status);
				}
				updateData();
			}
		}
	}

	private boolean isErrorPing(Date lastSuccessPing, Date lastPing) {
		// True when no ping has succeeded, or the last attempt is later than the last success.
		// After a success both hold the same time, so success 1000 and attempt 1000 gives false,
		// while attempt 31000 gives true; a null lastPing with a restored success gives false.
		return !(lastSuccessPing != null && !(lastPing != null && lastSuccessPing.getTime() < lastPing.getTime()));
	}

}
