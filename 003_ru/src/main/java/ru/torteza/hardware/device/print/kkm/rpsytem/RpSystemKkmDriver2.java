/*
 * Drives a fiscal cash register over a serial port through a command object that returns numeric
 * result codes, plus a printer object that wraps the same command object for plain text, feed and
 * cut. Most print entry points first run checkShiftState, which reads the device status and
 * repairs the shift or an open receipt before anything is printed. A fiscal receipt follows a
 * fixed order: render and print the text, open a receipt (repairing and retrying as needed), add
 * sale lines, add an optional change line, then register the payment. A nonzero payment code
 * becomes an IOException. Reports, clock correction and table reads share the same command object.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmUtils;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.KkmTableSource;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public class RpSystemKkmDriver2 extends AbstractKkmDevice implements KkmTableSource {

	/**
	 * Single command channel built on the given serial port; the printer is built on this same
	 * instance, so text output and fiscal commands use one connection.
	 */
	private RpSystemKkmDriver protocol;
	private Logger log;
	
	private final ResourceBundle bundle;

	private final RpSystemPrinter printer;

	private int lastError;

	public RpSystemKkmDriver2(SerialPort serialPort, KkmOptions options) {
		super(DeviceType.RpSystemKkm, serialPort, options);
		this.protocol = new RpSystemKkmDriver(serialPort);
		this.printer = new RpSystemPrinter(protocol);
		// Supplies the "change" and "comission" item names used when adding receipt lines.
		bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
		log = Logger.getLogger("print");
	}
	
	@Override
	public final ReportResult openShift() throws IOException {
		log.info("Пробую снять X-отчет");
		protocol.open();
		int resX;		
		ErrorMessages.logResult(resX=protocol.printXReport());
		protocol.close();
		// The flag passed is resX != 0, so only code 0 is returned with the flag false; the
		// message text is looked up from the same code.
		return new ReportResult(resX, resX == 0 ? false : true, ErrorMessages.messageForCode(resX));
	}

	@Override
	public final ReportResult closeShift() throws IOException {
		int resetResult;
		log.info("Пробую снять Z-отчет");
		protocol.open();
		int resZ;
		// After a successful Z report, or code 61, resetPrinter is called (the log calls this
		// reopening the shift); any other code skips the reset and is only returned.
		if ((resZ=protocol.printZReport()) == 0 || resZ == 61 ) {
			log.info("Пробую снова открыть смену");
			ErrorMessages.logResult(resetResult = protocol.resetPrinter());
		}
		protocol.close();
		return new ReportResult(resZ, resZ == 0 ? false : true, ErrorMessages.messageForCode(resZ));
	}

	@Override
	public final ReportResult cancelCheck() throws IOException {
		log.info("Пробую снять Z-отчет в память");
		protocol.open();
		// writeFieldValue(таблица, ряд, поле, байтов, значение);
		protocol.writeFieldValue(3, 23, 1, 1, 0);
		int resZ;		
		// The try/finally restores the field written just above to 1 even when printZReport or
		// resetPrinter throws.
		try {
			ErrorMessages.logResult(resZ=protocol.printZReport());
			protocol.open();
			if (resZ == 0 || resZ == 61) {
				log.info("Пробую снова открыть смену");
				int resetResult;
				ErrorMessages.logResult(resetResult = protocol.resetPrinter());
			}
		} finally {
			protocol.writeFieldValue(3, 23, 1, 1, 1);
		}
		protocol.close();
		return new ReportResult(resZ, resZ == 0 ? false : true, ErrorMessages.messageForCode(resZ));
	}

	@Override
	public final ReportResult printXReport() throws IOException {
		// Delegates to cancelCheck, so an X report here runs the Z report path with the table
		// field toggled; openReceipt and checkShiftState reach that same path through this method.
		return cancelCheck();
	}

	@Override
	public final ReportResult requestReportByDate(Date start, Date finish, boolean shortReport,
			String password) throws IOException {
		// Every call fails; callers must expect an IOException.
		throw new IOException("Not supported yet.");
	}

	@Override
	public final void resetDevice() throws IOException {
		log.info("Настройки по умолчанию отсутствуют");
	}

	@Override
	public final boolean isShiftOpen() throws IOException {
		Result<LongStatus> status;
		Date pc = new Date();
		log.info("Локальное время: " + pc);
		protocol.open();
		if ((status = protocol.readStatus()).isSuccess()) {
			log.info("Время ккм: " + status.getData().getDate());
			// время ККМ расходится с локальным более чем на 3 минуты
			long sleepTime;
			// Returns true only when the status read succeeds and the clocks differ by more than 3
			// * 60 * 1000 = 180000 ms; for example, 200 s of drift returns true, 90 s returns
			// false, and a failed read also returns false after logging.
			if ((sleepTime = Math.abs(status.getData().getDate().getTime() - pc.getTime())) > 3 * 60 * 1000) {
				return true;
			}
		} else {
			log.error("Ошибка при получении статуса: " + ErrorMessages.messageForResult(status));
		}
		return false;
	}

	@Override
	public final void waitForReady() throws IOException {
		log.info("Корректировка времени. Закрываем смену");
		protocol.open();
		// writeFieldValue(таблица, ряд, поле, байтов, значение);
		protocol.writeFieldValue(3, 23, 1, 1, 0);
		try {
			protocol.printZReport();
		} finally {
			protocol.writeFieldValue(3, 23, 1, 1, 1);
		}
		ThreadUtil.sleep(1000);
		// One Date feeds all three setters, so time, date and registration date agree; the
		// one-second pause first gives the device time after the Z report.
		Date time = new Date();
		log.info("Устанавливаю время: "+protocol.setTime3(time));		
		log.info("Устанавливаю дату: "+protocol.setDate(time));
		log.info("Подтверждаю дату: "+protocol.setRegistrationDate(time));		
	}

	@Override
	public final void printOperation(Operation op, RenderData rd) throws IOException {
		checkShiftState();
		// Boolean.TRUE.equals treats a null flag as false; when connected and the service is
		// marked non-fiscal, output goes to print and none of the fiscal branches below run.
		if (isConnected() && Boolean.TRUE.equals(op.getService().isNotFiscal())) {
			print(op, rd);
			return;
		}
		if (op == null) {
			throw new IllegalArgumentException("Нуждаюсь в Operation");
		}
		log.info("Печатаю чек продажи");
		final SumResult sr = op.getSumResult();
		try {
			int tool;
			// Payment tools 2 and 3 both count as bank card; any other value makes cashless-only
			// operations fall through to the non-fiscal branch.
			final boolean bankCard = (tool = op.getPaymentTool()) == 2 || tool == 3;
			// Branches for non-copies: cash only goes to the cash fiscal receipt, cashless only
			// with a bank card goes to the cashless receipt, and both (e.g. cash 500 plus cashless
			// 100) go to printCashOnlyReceipt. Copies and all other mixes print as plain text.
			if (sr.getCash().getBasicSum() > 0 && !op.isCopy() && sr.getCashLess().isEmpty()) {
				printFiscalReceipt(op, rd, false);
			} else if (sr.getCash().isEmpty() && !op.isCopy() && !sr.getCashLess().isEmpty() && bankCard) {
				printFiscalReceipt(op, rd, true);
			} else if (sr.getCash().getBasicSum() > 0 && !op.isCopy() && !sr.getCashLess().isEmpty()) {
				printCashOnlyReceipt(op, rd);
			} else {
				log.info("Печатаем нефискальный чек");
				String[] lines = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, op, rd);
				log.info("Посылаю на печать");
				// Only the first rendered block is printed; setMode(4) is what the log describes
				// as feeding four lines, and the one-second sleep precedes the cut.
				printer.printText(lines != null && lines.length > 0 ? lines[0] : "", 5);
				log.info("Прокручиваю строк: " + 4);
				printer.setMode(4);
				ThreadUtil.sleep(1000);
				log.info("Отрезаю");
				printer.cut();
				log.info("Печать завершена");
			}
		} catch (IOException ex) {
			log.error("Ошибка ввода/вывода при печати чека", ex);
			notifyError(op, null, ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			log.error("Не удалось распечатать чек", ex);
			throw new IOException(ex);
		}
	}

	@Override
	public final void printGroup(GroupOperation go, RenderData rd) throws IOException {
		checkShiftState();
		if (go == null) {
			throw new IllegalArgumentException("Нуждаюсь в Operation");
		}
		protocol.open();
		log.info("Печатаю чек продажи");
		final SumResult sr = go.getSumResult();
		int tool;
		final boolean bankCard = (tool = go.getPaymentTool()) == 2 || tool == 3;
		try {
			// Unlike printOperation, there is no copy check and positive cash wins: a group paid
			// with both cash and cashless produces a cash fiscal receipt.
			if (sr.getCash().getBasicSum() > 0) {
				printFiscalReceipt(go, rd, false);
			} else if (!sr.getCashLess().isEmpty() && bankCard) {
				printFiscalReceipt(go, rd, true);
			} else {

				// The non-fiscal fallback here renders for RpSystemKkm, while printOperation
				// renders for ShtrihPrinter.
				String[] lines = RenderManager.renderingOperation(DeviceType.RpSystemKkm, go, rd);

				printer.printText(lines != null && lines.length > 0 ? lines[0] : "", 5);
				printer.setMode(4);
				ThreadUtil.sleep(1000);
				printer.cut();
			}
		} catch (IOException ex) {
			log.error("Ошибка ввода/вывода при печати чека", ex);
			notifyError(go, null, ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			log.error("Не удалось распечатать чек", ex);
			throw new IOException(ex);
		}
		protocol.close();
	}

	@Override
	public final void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
		// Rendering happens before checkShiftState, so a rendering failure is thrown before the
		// device state is touched.
		String[] receipts = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter, moneyCollection,
				renderData);
		checkShiftState();
		if (receipts != null && receipts.length > 0) {
			log.info("Всего чеков " + receipts.length);
			for (int i = 0; i < receipts.length; i++) {
				// The three-second pause comes before every receipt after the first, including
				// ones then skipped as blank, so two blank receipts still cost six seconds.
				if (i != 0) {
					ThreadUtil.sleep(3000);
				}
				String receiptData;
				if ((receiptData = receipts[i]) == null || receiptData.trim().isEmpty()) {
					continue;
				}
				printer.setModel(receiptData);
				printer.setMode(4);
				ThreadUtil.sleep(1000);
				printer.cut();
			}
		}
	}

	@Override
	public final void printCustom(CustomData cd, RenderData rd) throws IOException {
		String[] receiptData = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter, cd, rd);
		checkShiftState();
		if (receiptData != null && receiptData.length > 0) {
			// Only the first rendered block is printed, and the sequence ends with reset rather
			// than cut.
			printer.setModel(receiptData[0]);
			printer.setMode(4);
			printer.reset();
		} else {
			log.error("Нечего печатать");
		}
	}

	@Override
	public final PrinterStatus getRenderer() throws IOException {
		return printer.getStatus();
	}

	@Override
	public final short getStatusCode() {
		try {
			// Reads info block 16 and takes its first two bytes as a little-endian value: bytes
			// 0x34, 0x12 give 0x1234 = 4660. The short cast turns values above 32767 negative, and
			// an I/O failure yields 0, the same as a zero status.
			ProtocolResponse response = protocol.readInfo(16);
			return (short) ByteUtils.readUint16LE(response.getData(), 0);
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public final PrinterType getPrinterType() {
		return PrinterType.KkmOnline;
	}

	@Override
	public final void disconnect() throws IOException {
		Result<LongStatus> status;
		// A single status read supplies every logged value; the model line is fixed text, not read
		// from the device.
		LongStatus si = (status = protocol.readStatus()).getData();
		log.info("Информация о ККМ:");
		log.info("    Модель: РП-Система-1ФА");
		log.info("    Порт: " + protocol.getSerialPort().asStr());
		log.info("    Версия прошивки: " + si.getSoftwareVersion() + "." + si.getBuildNumber());
		log.info("    Заводской номер ККТ: " + si.getNumber());
		log.info("    Время ККТ: " + si.getDate().toString());
		log.info("    Срок действия ФН: " + si.getShortStatus().getDate().toString());
		log.info("    Фаза жизни ФН: " + si.getShortStatus().getFnLifeState());
		log.info("    Состояние ККТ: " + si.getShortStatus().getMode());
	}

	@Override
	public final void connect() throws IOException {
		protocol.open();
	}

	@Override
	public final void cancel() {
		protocol.close();
	}

	@Override
	public final boolean isOnline() {
		// Reports only whether the serial port is open, not whether the device answers.
		return protocol.getSerialPort().isOpen();
	}

	@Override
	public final DeviceInfo getDeviceInfo() {
		// Firmware stays "n/a" if opening or reading the status throws; the port is always filled
		// in.
		DeviceInfo di = new DeviceInfo(DeviceType.RpSystemKkm);
		String firm = "n/a";
		try {
			protocol.open();
			Result<LongStatus> stat;
			stat = protocol.readStatus();
			firm = stat.getData().getSoftwareVersion() + "." + stat.getData().getBuildNumber();
		} catch (IOException ex) {
			// not needed
		}

		di.setPort(protocol.getSerialPort().asStr());
		di.setFirmware(firm);
		return di;
	}

	/**
	 * Открыть документ. При превышении смены, закрытой смене или незакрытом
	 * чеке пытается исправить состояние и повторяет попытку.
	 */
	private void openReceipt(Operation op) throws IOException {
		while (true) {
			protocol.open();

			int res;
			log.info("Пробую открыть чек");
			ErrorMessages.logResult(res = protocol.openDrawer(0));
			if (res != 0) {
				// Each break inside a case leaves only the switch, so after a repair the while
				// loop opens the port and tries openDrawer again. The loop is left only by code 0
				// or an exception.
				switch (res) {
				case 22: {
					log.info("Смена превысила 24 часа");
					int closeResult;
					// printXReport goes through cancelCheck, so this clears the overlong shift
					// with a Z report; any nonzero result aborts.
					ErrorMessages.logResult(closeResult = printXReport().getResult());
					if (closeResult == 0) {
						log.info("Смена успешно закрыта в память.");
					} else {
						throw new IOException("Невозможно закрыть смену, код ошибки: " + closeResult);
					}
					break;
				}
				case 61: {
					log.error("Смена не открыта, пробую открыть смену");
					int resetResult;
					ErrorMessages.logResult(resetResult = protocol.resetPrinter());
					if (resetResult == 0) {
						log.info("Открытие смены прошло успешно, пробую открыть чек");
						break;
					} else if (resetResult == 60) {
						log.info("Смена превысила 24 часа");
						int closeResult;
						ErrorMessages.logResult(closeResult = printXReport().getResult());
						if (closeResult == 0) {
							log.info("Смена успешно закрыта в память.");
						} else {
							throw new IOException("Невозможно закрыть смену, код ошибки: " + closeResult);
						}
					} else {
						throw new IOException("Невозможно открыть смену, код ошибки: " + resetResult);
					}
					break;
				}
				case 74: {
					log.error("Найден незакрытй чек. Аннулирую.");
					int cancelResult;
					// beginDocument is the call used here to annul the unfinished receipt; failure
					// aborts opening.
					ErrorMessages.logResult(cancelResult = protocol.beginDocument());
					if (cancelResult == 0) {
						log.info("Незаконченный чек аннулирован");
					} else {
						throw new IOException("Невозможно открыть смену, код ошибки: " + cancelResult);
					}
					break;
				}
				// An unhandled code is reported through throwOperationError and then thrown as an
				// IOException, so the caller does not go on adding items and registering payment.
				default:
					throwOperationError(op, "openCheck", res);
					throw new IOException(ErrorMessages.messageForCode(res));
				}
			} else {
				break;
			}
		}
		return;
	}

	/**
	 * Reports the error through notifyError rather than throwing it. For code 115 only, it appends
	 * mode and flags from a fresh status read in the form "[FrSTate=... FnFlags=...]".
	 */
	private void throwOperationError(final Operation op, final String operationKey, int errcode) throws IOException {
		String add = "";
		if (errcode == 115) {
			Result<LongStatus> st;
			if ((st = protocol.readStatus()).isSuccess()) {
				add = "[FrSTate=" + st.getData().getShortStatus().getMode() + " FnFlags="
						+ st.getData().getShortStatus().getFlags() + "]";
			} else {
				log.error("Ошибка при запросе статуса: " + st.getData());
			}
		}
		notifyError(op, operationKey, ErrorMessages.messageForCode(errcode) + add);
	}

	private void checkShiftState() throws IOException {
		// Starts the check with -1 as the previous recovery mode.
		checkShiftState(-1);
	}

	private void checkShiftState(int lastMode) throws IOException {

		Result<LongStatus> st;
		// Loops only for mode 6, which re-reads the status after waitForReady. Other handled modes
		// recurse once their step is done. A mode still reported after its own step throws. A
		// failed status read or an unhandled mode ends the check without error.
		while ((st = protocol.readStatus()).isSuccess()) {
			ru.torteza.hardware.device.print.kkm.rpsytem.PrinterStatus status;
			int mode = (status = st.getData().getShortStatus()).getMode();
			log.info("Статус устройства: " + status);
			// Example: mode 4 triggers resetPrinter and a recursive call with lastMode 4; if the
			// device still reports 4, the check throws instead of repeating the reset.
			if (mode == lastMode) {
				throw new IOException("Device state unchanged after recovery: " + mode);
			}
			switch (mode) {
			case 6:
				waitForReady();
				lastMode = mode;
				continue;
			case 3:
				log.info("Смена превысила 24 часа");
				int closeResult;
				// The result is only logged; whether recovery worked is judged by the recursive
				// status check that follows.
				ErrorMessages.logResult(closeResult = printXReport().getResult());
				checkShiftState(mode);
				return;
			case 0:
			case 4:
				log.error("Смена не открыта, пробую открыть смену");
				int resetResult;
				ErrorMessages.logResult(resetResult = protocol.resetPrinter());
				checkShiftState(mode);
				return;
			case 8:
			// Modes 8, 24, 40 and 56 are all treated as an open receipt and annulled with
			// beginDocument.
			case 24:
			case 40:
			case 56:
				log.info("Найден незакрытый чек. Анулирую.");
				int cancelResult;
				ErrorMessages.logResult(cancelResult = protocol.beginDocument());
				checkShiftState(mode);
				return;
			case 255:
				log.error("Фатальная ошибка устройства.");
				// Mode 255 stops all printing at once with no recovery attempt.
				throw new IOException("Device Fatal Error");
			default:
				break;
			}
			break;
		}
	}

	private void printFiscalReceipt(final Operation operation, final RenderData renderData, boolean cashless)
			throws IOException {
		String[] lines = RenderManager.renderingOperation(DeviceType.RpSystemKkm, operation, renderData);
		// The rendered text prints before the fiscal document is opened, so it appears even if
		// opening the receipt later fails.
		printer.printText(lines != null && lines.length > 0 ? lines[0] : "", 5);
		SumResult sr = operation.getSumResult();
		log.info("Печатаем фискальный чек");

		openReceipt(operation);

		addSaleItems(operation, renderData);

		int sumCh;
		if ((sumCh = KkmUtils.getChangeSum(operation)) > 0) {
			// добавляем сумму сдачи
			log.info("Добавляю продажу карты сдачи: " + sumCh);
			int changeResult;
			// The change amount is sold as its own line item; its result code is only logged.
			ErrorMessages.logResult(changeResult = protocol.addItem(128, bundle.getString("change"), sumCh, 1000));
		}
		log.info("Закрываю чек");
		int closeResult;

		if (cashless) {
			// Cashless payment registers the whole cashless sum in the second argument, with zero
			// cash.
			closeResult = protocol.registerPayment(0, sr.getCashLess().getBasicSum());
		} else {
			int sum = sr.getCash().getBasicSum();
			// вычитаем сумму сдачи
			if (operation.getPaybackType() == 2) {
				// With payback type 2 the change is subtracted from the cash sum: cash 1000 with
				// change 150 registers 850.
				sum -= operation.getChange().getSum().getBasicSum();
			}
			closeResult = protocol.registerPayment(sum, 0);

		}
		ErrorMessages.logResult(closeResult);
		// Only the payment result is checked; failed item additions earlier are logged but do not
		// stop the receipt.
		if (closeResult != 0) {
			throw new IOException(ErrorMessages.messageForCode(closeResult));
		}
		log.info("Процедура печати завершена");
	}

	private void printCashOnlyReceipt(final Operation operation, final RenderData renderData) throws IOException {
		SumResult sr = operation.getSumResult();

		String[] lines = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, renderData);
		// The first block is sent with setModel before the fiscal receipt; only the cash part is
		// registered fiscally, as one item for the full cash sum.
		printer.setModel(lines != null && lines.length > 0 ? lines[0] : "");
		log.info("Сумма наличности и сумма карты сдачи больше нуля. "
				+ "Печатаю фискальный документ только на сумму наличности. Открываю документ");
		openReceipt(operation);
		log.info("Добавляю продажу товара: " + sr.getCash());
		int itemResult;
		ErrorMessages.logResult(
				itemResult = protocol.addItem(128, operation.getService().getPrintName(), sr.getCash().getBasicSum(), 1000));

		log.info("Закрываю чек");
		int closeResult;
		// This payment result is only logged, never thrown, unlike printFiscalReceipt.
		ErrorMessages.logResult(closeResult = protocol.registerPayment(sr.getCash().getBasicSum(), 0));
		log.info("Процедура печати завершена");

		// A non-blank second rendered block prints as a separate slip after a three-second pause,
		// then is fed and cut.
		if (lines != null && lines.length > 1 && !lines[1].trim().isEmpty()) {
			ThreadUtil.sleep(3000);
			log.info("Печатаю второй чек: " + lines[1].trim());
			printer.setModel(lines[1].trim());
			printer.setMode(4);
			printer.cut();
		}
	}

	private void addSaleItems(final Operation operation, final RenderData renderData) throws IOException {
		// Group operations add one line per child at its outcome sum, then a commission line if
		// the commission is positive.
		if (operation instanceof GroupOperation) {
			GroupOperation go;
			if ((go = (GroupOperation) operation).getChildOperations() != null
					&& !go.getChildOperations().isEmpty()) {
				log.info("Печатаю табличную часть документа");
				for (ChildOperation co : go.getChildOperations()) {					
					log.info("Обрабатываю подуслугу: " + co);
					int serviceResult;											
					ErrorMessages.logResult(serviceResult = protocol.addItem(128, co.getService().getPrintName(),
							co.getSumOutcome().getBasicSum(), 1000));
				}
			}
			// добавляем комиссионный сбор
			if (operation.getSumResult().getCommission().getBasicSum() > 0) {
				log.info("Добавляю продажу комисии: " + operation.getSumResult().getChange().getBasicSum());
				int commissionResult;
				ErrorMessages.logResult(commissionResult = protocol.addItem(128, bundle.getString("comission"),
						operation.getSumResult().getCommission().getBasicSum(), 1000));
			}
		} else if (renderData.isUseFiscalDepartments()) {
			// добавляем выдачу
			if (operation.getSumResult().getOut().getBasicSum() > 0) {
				log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
				int outResult;
				ErrorMessages.logResult(outResult = protocol.addItem(128, operation.getService().getPrintName(),
						operation.getSumResult().getOut().getBasicSum(), 1000));
			}
			// добавляем комиссионный сбор
			if (operation.getSumResult().getCommission().getBasicSum() > 0) {
				log.info("Добавляю продажу товара: " + operation.getSumResult().getChange().getBasicSum());
				int commissionResult;
				ErrorMessages.logResult(commissionResult = protocol.addItem(128, bundle.getString("comission"),
						operation.getSumResult().getCommission().getBasicSum(), 1000));
			}
		} else {
			// добавляем выдачу с учетом комиссии
			if ((operation.getSumResult().getOut().getBasicSum()
					+ operation.getSumResult().getCommission().getBasicSum()) > 0) {
				log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
				int outResult;
				ErrorMessages.logResult(outResult = protocol.addItem(128, operation.getService().getPrintName(),
						(operation.getSumResult().getOut().getBasicSum()
								+ operation.getSumResult().getCommission().getBasicSum()),
						1000));

			}
		}
	}

	@Override
	public final ResourceBundle getResourceBundle() {
		// Looks up the "<package>.tables" bundle on each call rather than caching it.
		return ResourceBundle.getBundle(RpSystemKkmDriver2.class.getPackage().getName() + ".tables");
	}

	@Override
	public final byte[] readField(int table, int row, int field) throws IOException {
		ProtocolResponse response;
		// A nonzero response code throws. On success the first data byte is dropped, so a 5-byte
		// response returns its last 4 bytes.
		if ((response = protocol.readField(table, row, field)).getCode() == 0) {
			byte [] w;
			return Arrays.copyOfRange(w = response.getData(), 1, w.length);
		} else {
			throw new IOException("Reading table finished with code: "+response.getCode());
		}
	}
}
