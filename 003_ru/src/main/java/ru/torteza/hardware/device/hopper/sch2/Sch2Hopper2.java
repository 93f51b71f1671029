/*
 * Drives one or more ccTalk payout hoppers over a serial port. Caller threads queue payout
 * requests through payout and payoutSum, while run polls the bus, dispenses the queued requests
 * and reports the hopper state. The requests list is the state shared between callers and the
 * polling thread: a non-empty list means a batch is pending, and only run clears it. initialize
 * must succeed before polling; it finds the bus addresses, reports device info, disables payout on
 * each address and loads the coin-to-address table from a text file. Each dispensing step reports
 * running totals to the request's listener and finally hands back a Keeper of the coins dispensed.
 */
package ru.torteza.hardware.device.hopper.sch2;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperListener;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.PayoutChecker;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.payout.Denomination2;
import ru.torteza.hardware.device.hopper.payout.GreedyPayout;
import ru.torteza.hardware.device.hopper.payout.PayoutStrategy;
import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.hardware.proto.cctalk.v2.CcTalkDiagnostics;
import ru.torteza.hardware.proto.cctalk.v2.hopper.HopperCommands;
import ru.torteza.hardware.proto.cctalk.v2.hopper.HopperManager;
import ru.torteza.hardware.proto.cctalk.v2.hopper.HopperStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.io.util.SerialPortInfo;
import ru.torteza.system.util.PathUtils;

/**
 * Драйвер хоппера SCH2 по протоколу ccTalk.
 * 
 */
public final class Sch2Hopper2 extends BaseHopper {

	private SerialPort port;
	private CashBox coinBox;
	private PayoutChecker payoutManager;
	private DeviceInfoConsumer infoListener;
	private HopperStateListener stateListener;

	private HopperManager bus;
	private PayoutStrategy calculator;
	private Logger log;

	/**
	 * False makes run call initialize on its next pass; any failure in a pass sets it back to
	 * false.
	 */
	private boolean initialized;
	/**
	 * Maps each coin the hoppers hold to the bus address that dispenses it, filled from the file
	 * read in initialize; while null or empty, payout and payoutSum throw.
	 */
	private Map<CashUnit, Integer> boxUnits;

	/**
	 * Pending requests, written by the synchronized caller methods and copied, then cleared, by
	 * run under the same lock.
	 */
	private List<Request> requests;
	private Random random;
	/**
	 * Addresses returned by the bus reset in initialize; each one is polled on every pass of run.
	 */
	private byte[] addresses;

	/**
	 * Конструктор.
	 * 
	 * @param port
	 *            порт, к которому подключено устройство
	 * @param coinBox
	 *            касса
	 * @param pm
	 *            менеджер выдачи сдачи, проверяющий возможность выдачи
	 * @param infoListener
	 *            получатель информации об устройстве
	 * @param stateListener
	 *            слушатель состояния
	 */
	public Sch2Hopper2(SerialPort port, CashBox coinBox, PayoutChecker pm,
			DeviceInfoConsumer infoListener, HopperStateListener stateListener) {
		// Every collaborator is required, and a null one throws before any field is set. The port
		// is opened only later, by initialize on the polling thread.
		if (port == null)
			throw new NullPointerException("Port is needed");
		if (coinBox == null)
			throw new NullPointerException("CashBox is needed");
		if (pm == null)
			throw new NullPointerException("PayoutManager is needed");
		if (infoListener == null)
			throw new NullPointerException("DeviceInfoListener is needed");
		if (stateListener == null)
			throw new NullPointerException("HopperStateListener is needed");

		this.port = port;
		this.coinBox = coinBox;
		this.payoutManager = pm;
		this.infoListener = infoListener;
		this.stateListener = stateListener;

		log = Logger.getLogger("payout");
		bus = new HopperManager(port, log, 3);
		requests = new LinkedList<Request>();
		random = new SecureRandom();
		calculator = new GreedyPayout(0);
	}

	@Override
	public final synchronized void payoutSum(HopperListener listener, int destination, Keeper keeper)
			throws HopperException, IOException {

		if (boxUnits == null || boxUnits.isEmpty())
			throw new HopperException("Hopper not inited[boxUnits]");
		// Only run clears requests, so a second call made before the previous batch has finished
		// fails here.
		if (!requests.isEmpty()) // Не ответили на предыдущий запрос
			throw new HopperException("Hopper is busy");

		log.info("===============================================================");
		log.info("Clean: current box");
		// destination is not used: one request is queued for each configured coin that the given
		// keeper holds. For example, 4 coins of a unit mapped to address 2 queue Request(2, 4,
		// unit, listener, false).
		for (CashUnit cu : boxUnits.keySet()) {
			Integer count = keeper.getCashUnits().get(cu);
			log.info("  " + cu + "->" + count);
			if (count != null && count > 0) {
				log.info("  Added request");
				requests.add(new Request(boxUnits.get(cu), count, cu, listener,
						false));
			}
		}
	}

	@Override
	public final void halt() throws HopperException, IOException {
	}

	@Override
	public final void startInput(Keeper target, HopperListener listener)
			throws HopperException, IOException {
		// Хоппер не занимается таким
	}

	@Override
	public final boolean isBusy() {
		return false;
	}

	@Override
	public final Keeper getKeeper() {
		// Тут мы ничего не принимаем
		return null;
	}

	@Override
	public final synchronized void payout(PayoutOperation payoutOperation)
			throws HopperException, IOException {

		if (boxUnits == null || boxUnits.isEmpty())
			throw new HopperException("Hopper not inited[boxUnits]");
		if (!requests.isEmpty()) // Не ответили на предыдущий запрос
			throw new HopperException("Hopper is busy");

		log.info("===============================================================");
		log.info("Box: " + coinBox.getKeeper());
		// Наличие денег в кассе сам формируем. Мы знаем, какие номиналы нас
		// интерисуют
		Map<Denomination2, Integer> presence = new HashMap<Denomination2, Integer>();
		// Only coins listed in boxUnits with a positive count in the cash box are offered to the
		// calculator.
		for (CashUnit cu : boxUnits.keySet()) {
			Integer count;
			if ((count = coinBox.getKeeper().getCashUnits().get(cu)) != null && count > 0) {
				presence.put(new Denomination2(1, cu.getNominal().getBasicSum(), cu), count);
			}
		}
		log.info("Presence: " + presence);
		Map<Denomination2, Integer> po = calculator.computePayout(presence,
				payoutOperation.getSumPayout());
		log.info("Payout set: " + po);
		// Конвертируем обратно
		Map<CashUnit, Integer> units = new HashMap<CashUnit, Integer>();
		for (Denomination2 denomination : po.keySet())
			units.put((CashUnit) denomination.getObject(), po.get(denomination));
		log.info("Check the possibility of payout");
		// If payout is refused, or allowed but the plan is empty, the listener is completed at
		// once with 0 and an empty Keeper, and no request reaches the hopper.
		if (payoutManager.canPayout(units, payoutOperation.getSumPayout(),
				payoutOperation.getSumInput())) {
			log.info("Payout allowed");
			log.info("Payout counts: " + po);
			if (po.isEmpty()) {
				// Мы не сгенерировали для кодера запросов и ему больше делать
				// нечего. Уведомим готовность
				payoutOperation.getListener().onDispensed(0);
				payoutOperation.getListener().attachKeeper(new Keeper());
			} else {
				// Queues one request per denomination in the plan, sent to the address boxUnits
				// gives for that coin.
				for (Denomination2 d : po.keySet()) {
					log.info("  Added request");
					CashUnit cu = (CashUnit) d.getObject();
					requests.add(new Request(boxUnits.get(cu), po.get(d), cu,
							payoutOperation.getListener(), true));
				}
			}
		} else {
			log.info("Payout is not allowed");
			payoutOperation.getListener().onDispensed(0);
			payoutOperation.getListener().attachKeeper(new Keeper());
		}
	}

	@Override
	public final void run() {
		log.info("Thread start");
		log.info("Port: " + port.getName());
		log.info("Params: " + port.getParams());
		log.info("Driver: ccTalk/Payout/SCH2");
		byte[] rng = new byte[8];

		Map<Integer, byte[]> registers = new HashMap<Integer, byte[]>();
		Map<Integer, HopperStatus> states = new HashMap<Integer, HopperStatus>();

		int ioError = 0;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				try {
					if (!initialized)
						initialize();
					// Общение
					for (int i : addresses) {
						HopperCommands commands = bus.requestBlock(i);
						HopperStatus status = commands.getStatus();
						HopperStatus lastStatus = states.get(i);
						if (lastStatus == null || !lastStatus.equals(status)) {
							log.info("Change status on hopper: " + i);
							log.info("  " + status);
							states.put(i, status);
						}
						byte[] reg = commands.getRawData();
						byte[] lastReg = registers.get(i);
						if (lastReg == null || !Arrays.equals(reg, lastReg)) {
							log.info("Change hopper registers: " + i);
							commands.logRegisters(reg);
							registers.put(i, reg);
						}
					}

					// A batch starts only when the status read from address 3 shows no coins
					// remaining to pay out.
					HopperCommands commands0 = bus.requestBlock(3);
					HopperStatus status = commands0.getStatus();
					List<Request> batch;
					// Copies the list under the lock so run iterates a stable snapshot.
					synchronized (this) {
						batch = new LinkedList<Request>(requests);
					}
					if (status.getPayoutCoinsRemaining() == 0 && !batch.isEmpty()) {
						Map<CashUnit, Integer> dispensed = new HashMap<CashUnit, Integer>();
						try {
							for (Request r : batch) {
								log.info("Process request: " + r);
								commands0 = bus.requestBlock(r.getHopperId());
								// For each request: reset, enable payout, send 8 fresh random
								// bytes, read the build code back as the key, then pass the key
								// and the coin count to setEncryptionKey, which returns an event
								// id.
								commands0.reset();
								commands0.setPayoutEnabled(true);
								random.nextBytes(rng);
								// Сообщим хопперу случайный набор и получим
								// ответ
								commands0.sendData(rng);
								// Это набор для декодирования
								byte[] key = commands0.getBuildCode();
								log.info("Dispence coins: " + r);
								int eventId = commands0.setEncryptionKey(key, r.getCount());
								log.info("EventId: " + eventId);
								// Polls every 500 ms while coins remain. dispensed keeps one entry
								// per unit across the whole batch, so each notification covers
								// earlier requests too: 3 coins of 10 already paid plus 2 of 5 so
								// far notifies 40.
								while (true) {
									status = commands0.getStatus();
									if (status.getPayoutCoinsRemaining() > 0) {
										log.info("Status: " + status);
										dispensed.put(r.getCashUnit(), status.getCoinsPaid());
										notifyPayout(dispensed, r.getListener());
									} else
										break;
									Thread.sleep(500);
								}
								log.info("Status: " + status);
								dispensed.put(r.getCashUnit(), status.getCoinsPaid());
								notifyPayout(dispensed, r.getListener());
								commands0.setPayoutEnabled(false);
							}
						} catch (Exception e) {
							log.error("Error on process payout", e);
							if (e instanceof InterruptedException)
								Thread.currentThread().interrupt();
						} finally {
							// Мы сам напишем что мы там выдали
							HopperListener listener = batch.get(0).getListener();
							batch.get(0).isSub();
							completePayout(dispensed, listener);
							synchronized (this) {
								requests.clear();
							}
						}
					} // Выдача окончена
					// Reaching this point means the pass succeeded, so the run of consecutive
					// errors starts again from zero.
					ioError = 0;
					HopperCommands statusCommands = bus.requestBlock(3);
					// Checks the first raw status byte of address 3. If either flag is set (0x08
					// is the jam case), state 3 is reported, the hopper is reset and the thread
					// waits 10 s; otherwise state 0 is reported on every pass.
					int hopperStatus = statusCommands.getRawData()[0] & 0xFF;
					if ((hopperStatus & 0x20) > 0) {
						stateListener.onStateChanged(3);
						statusCommands.reset();
						Thread.sleep(10 * 1000);
					} else if ((hopperStatus & 0x08) > 0) {
						// Заклинило
						stateListener.onStateChanged(3);
						statusCommands.reset();
						Thread.sleep(10 * 1000);
					} else {
						// Все ок
						stateListener.onStateChanged(0);
					}
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw interrupted;
				} catch (Exception ioException) {
					log.error("I/O error", ioException);
					// Пора переинициализироваться
					bus.close();
					Thread.sleep(1000);
					initialized = false;
					registers.clear();
					states.clear();
					// The count stops at 5, and state 2 is sent only when it reaches exactly 3, so
					// it is sent once per streak of failures.
					ioError = ioError < 5 ? ioError + 1 : ioError;
					if (ioError == 3)
						stateListener.onStateChanged(2);
				}
			} catch (InterruptedException interrupted) {
				// Нас обрывают
				Thread.currentThread().interrupt();
			}
		}
		log.info("Thread stop");
	}

	/**
	 * Performs the same status check as the end of each pass in run, as a separate method.
	 */
	@SuppressWarnings("unused")
	private void checkStatus() throws IOException, NakException, BusyException,
			InterruptedException {
		HopperCommands commands = bus.requestBlock(0x03);
		int hopperStatus = commands.getRawData()[0] & 0xFF;
		if ((hopperStatus & 0x20) > 0) {
			stateListener.onStateChanged(3);
			commands.reset();
			Thread.sleep(10 * 1000);
		} else if ((hopperStatus & 0x08) > 0) {
			// Заклинило
			stateListener.onStateChanged(3);
			commands.reset();
			Thread.sleep(10 * 1000);
		} else {
			// Все ок
			stateListener.onStateChanged(0);
		}
	}

	/**
	 * Sums nominal times count over every unit paid so far and reports the total in the basic
	 * unit, e.g. 2 coins of 50 plus 1 of 10 gives 110.
	 */
	private void notifyPayout(Map<CashUnit, Integer> dispenced, HopperListener listener) {
		log.info("Payout process: " + dispenced);
		Sum sum = new Sum();
		for (CashUnit cu : dispenced.keySet())
			sum = sum.add(cu.getNominal().mul(dispenced.get(cu)));
		log.info("Notify sum: " + sum);
		listener.onDispensed(sum.getBasicSum());
	}

	/**
	 * Builds a Keeper from the final counts and attaches it to the listener.
	 */
	private void completePayout(Map<CashUnit, Integer> dispenced, HopperListener listener) {
		log.info("Payout complete: " + dispenced);
		// А теперь формируем кипер и оповещаем его
		Keeper kp = new Keeper();
		for (CashUnit cu : dispenced.keySet())
			kp.addCash(cu, dispenced.get(cu));
		listener.attachKeeper(kp);
		// The coins leave the cash box only if the listener reports ready.
		if (listener.isReady()) {
			// Уведомляем кассу что взяли с нее и выдали клиенту
			coinBox.removeKeeper(kp);
		}
	}

	/**
	 * Runs while holding the lock on this, so calls to payout from other threads wait until it
	 * returns. The bus reset is retried once a second, up to 10 times, while it finds no
	 * addresses.
	 */
	private synchronized void initialize() throws IOException, InterruptedException,
			NakException, BusyException {
		bus.open();
		addresses = bus.reset();
		// Подождать десяток секунд
		for (int t = 0; t < 10 && (addresses == null || addresses.length == 0); t++) {
			Thread.sleep(1000);
			addresses = bus.reset();
		}
		// Only a null result aborts; an empty array after all retries goes on with no addresses to
		// poll.
		if (addresses == null)
			throw new IOException("Device go out");

		DeviceInfo deviceInfo = new DeviceInfo(DeviceType.SCH2Hopper);
		deviceInfo.setPort(SerialPortInfo.describe(port));
		log.info("Address poll: " + ByteUtils.bytesToHexSpaced(addresses));
		String productCode = bus.getProductCode();
		String manufacterId = bus.getManufacturer();
		String equipmentCategory = bus.getEquipmentCategory();
		String buildCode = bus.getBuildCode();
		log.info("Product code: " + productCode);
		log.info("Equipment category: " + equipmentCategory);
		log.info("Manufacter: " + manufacterId);
		log.info("Build code: " + buildCode);
		CcTalkDiagnostics diag = bus.getDiagnostics();
		int serial = diag.getSerialNumber();
		String firmware = diag.getSoftwareRevision();
		log.info("Serial number: " + serial);
		log.info("Software revision: " + firmware);
		deviceInfo.setVendor(manufacterId);
		deviceInfo.setModel(productCode + "/" + equipmentCategory);
		deviceInfo.setSerial(Integer.toString(serial));
		deviceInfo.setFirmware(firmware);
		infoListener.accept(deviceInfo);
		// Set before the per-address setup; if that setup throws, the error handler in run clears
		// it again.
		this.initialized = true;
		log.info("Current states:");
		for (byte i : addresses) {
			log.info("Line " + i);
			HopperCommands commands = bus.requestBlock(i);
			log.info("  Variable set: " + commands.getVariables());
			commands.setPayoutEnabled(false);
			log.info("  Emergency stop: " + commands.getPayoutStatus());
			// Each address starts with payout disabled, fixed payout options and a reset, so
			// nothing dispenses until a request enables it.
			commands.setPayoutOptions(50, 0, 30, false);
			commands.reset();
		}

		log.info("Load hopper coins");
		List<String> filedata;
		try {
			// Each line holds a currency code, a sum in basic units and a bus address, separated
			// by single spaces. Lines with other field counts, non-digit fields or no matching
			// coin are skipped. For example, a line whose coin has basic sum 500 and whose last
			// field is 1 maps that coin to address 1.
			filedata = FileUtils.readLines(new File(PathUtils.getAppHome() + "/resources/payout/hopper"));
			boxUnits = new HashMap<CashUnit, Integer>();
			for (String line : filedata) {
				String ln = line;
				// Формат. Код нуминала, сумма в базовом номинале, номер
				// поситонки
				String[] chunks = ln.split(" ");
				if (chunks.length != 3)
					continue;
				if (!chunks[1].matches("^\\d+$"))
					continue;
				if (!chunks[2].matches("^\\d+$"))
					continue;
				CashSchemeRegistry sr = CashSchemeRegistry.forCurrency(chunks[0]);
				CashUnit cu = sr.findCoin(new Sum(Integer.parseInt(chunks[1])));
				if (cu == null)
					continue;
				log.info("Added " + cu + "->" + chunks[2]);
				boxUnits.put(cu, Integer.parseInt(chunks[2]));
				log.info("  Current count: " + coinBox.getKeeper().getCashUnits().get(cu));
			}
			log.info("Final result: " + boxUnits);
		} catch (IOException ex) {
			log.error(ex);
		}
	}
}
