/*
 * Base for contactless RFID reader drivers, built like the contact reader base: the instance owns
 * its run loop thread and a TaskBus thread, and run hands control to _run and then closes the
 * port. Subclasses report detected cards through notifyAboutNewCard, which queues a task that
 * passes the card to the listener according to its type. After release, every lifecycle method
 * throws.
 */
package ru.torteza.hdw.dev.crd.impl;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.TaskBus;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.crd.contactless.ContactlessCard;
import ru.torteza.hdw.dev.crd.contactless.MifareClassic;
import ru.torteza.hdw.dev.crd.contactless.MifareUltralight;
import ru.torteza.hdw.dev.crd.contactless.RfidCardReader;
import ru.torteza.hdw.dev.crd.contactless.RfidCardReaderDriver;
import ru.torteza.hdw.dev.crd.contactless.RfidCardStateListener;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;

public abstract class BaseContactlessReader extends BaseDevice implements RfidCardReader, RfidCardReaderDriver, Runnable{

	public static final int CARD_MIFARE_ULTRALIGHT = 0x00;
	public static final int CARD_MIFARE_CLASSIC_1K = 0x08;
	public static final int CARD_MIFARE_CLASSIC_4K = 0x18;

	private final List<Thread> threads;
	private final SerialPort port;
	private final DeviceId deviceId;
	protected volatile int currCardState = 3;
	protected Logger log;
	protected RfidCardStateListener cardStateListener;
	protected volatile boolean enabled;
	/**
	 * Set by release and never cleared; releasedChack turns every later lifecycle call into an
	 * IllegalStateException.
	 */
	private boolean isReleased;

	private final TaskBus bus;

	public BaseContactlessReader(DeviceId deviceId, SerialPort port,  String baseDrvVersion, Logger log) {
		super(deviceId, baseDrvVersion,  log);
		this.deviceId = deviceId;
		this.port = port;
		this.log = log;
		threads = new LinkedList<Thread>();
		threads.add(new Thread(this, "drv(" + deviceId.getType()+ ")"));

		bus = new TaskBus(log);
		threads.add(new Thread(bus, "DriverTaskBus"));
	}

	@Override
	public RfidCardReader getCardReader() {
		return this;
	}

	@Override
	public List<Thread> getThreads() {
		return threads;
	}

	@Override
	public void enableDevice(RfidCardStateListener cardStateListener) {
		releasedChack();
		if (enabled) throw new IllegalStateException("Device is already on");
		this.cardStateListener = cardStateListener;
		// Unlike the contact reader base, enabling queues no notification; the listener hears only
		// of cards detected later.
		enabled = true;
	}

	@Override
	public void disableDevice() {
		releasedChack();
		if (!enabled) throw new IllegalStateException("Device is already off");
		enabled = false;
	}

	@Override
	public  boolean isEnabled() {
		releasedChack();
		return enabled;
	}


	@Override
	public void release(){
		// A second release also throws, since the check runs first.
		releasedChack();
		cardStateListener = null;
		isReleased = true;
	}

	public void run() {
		log.info("Start cardreader driver");
		if (port != null) log.info("Port: " + SerialFmt.format(port));
		log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());

		try {
			_run();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		if (port != null) port.close();
		log.info("Stop thread");

	}

	protected abstract void _run() throws InterruptedException;

	/**
	 * Delivery happens on the bus thread, and the listener field is read when the task runs, so
	 * cards queued before release reach no one.
	 */
	protected synchronized void notifyAboutNewCard(ContactlessCard card) {
		CardActivateNotifier cardActivateNotifier = new CardActivateNotifier(card);
		bus.addTask(cardActivateNotifier);
	}

	private class CardActivateNotifier implements Runnable {

		private final ContactlessCard card;

		public CardActivateNotifier(ContactlessCard card) {
			this.card = card;
		}

		@Override
		public void run() {
			if (cardStateListener != null) {
				// Cards that are neither MifareClassic nor MifareUltralight are dropped without
				// any listener call.
				if (card instanceof MifareClassic)
					cardStateListener.onMifareClassicActivate((MifareClassic) card);
				else if (card instanceof MifareUltralight)
					cardStateListener.onMifareUltralightActivate((MifareUltralight) card);
			}
		}


		@Override
		public String toString() {
			return "CardStateNotifier{" +
					"state=" + card +
					'}';
		}
	}

	protected void releasedChack() {
		if(isReleased)
			throw new IllegalStateException("Device was released");
	}

	protected DeviceInfo createDeviceInfo() {
		DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
		if (port != null) di.setPort(SerialFmt.format(port));
		return di;
	}
}
