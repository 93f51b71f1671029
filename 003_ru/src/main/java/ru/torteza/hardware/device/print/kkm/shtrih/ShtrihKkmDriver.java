/*
 * Drives a fiscal cash register over a serial port: fiscal commands go through one KkmDriver
 * protocol object, and rendered receipt text goes through a ShtrihPrinter built on that same
 * protocol. Sale methods first clean up the device state, then open a check, sell one item per
 * amount, print the rendered text, pay and lock the keyboard. Report methods send a report
 * command, log the numeric result and wrap it in a ReportResult; a nonzero code marks the result
 * as an error. Status polling can trigger an automatic report and shift close, and the shift and
 * clock methods compare the device clock with local time and may reset it. Device details are
 * requested lazily and cached, filling the DeviceInfo that is exposed for diagnostics. The
 * globalError flag is set by one sale response; nothing in this class resets it.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;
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
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.KkmDriver;
import ru.torteza.hardware.proto.shtihm.ResultMessages;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.hardware.proto.shtihm.LongStatus;
import ru.torteza.hardware.proto.shtihm.OperationResult2;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.hardware.proto.shtihm.StatusWaiter;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

/**
 * notifyReport, notifyError, isConnected and print are inherited and are not defined in this
 * class.
 */
public class ShtrihKkmDriver extends AbstractKkmDevice {

	// Управление ККМ
	protected KkmDriver protocol;
	// принтер
	private ShtrihPrinter printer;
	// логгер
	protected Logger log;
	// словари
	private ResourceBundle bundle;
	// информация об устройстве
	private ShtrihInfo kkmInfo;
	// расширенная информация об устройстве
	private LongStatus extendedStatus;
	// информация об устройстве для дилера
	private DeviceInfo deviceInfo;
	// настройки ккм
	private KkmOptions options;
	// Количество строк прокручивания после печати текста
	private int feedLines;
	// последнее сообщение о статусе
	private Status lastStatus;
	// последнее сообщение о расширеном статусе
	private LongStatus lastExtendedStatus;
	// глобальная ошибка
	private boolean globalError;
	// Контроль ошибок ККМ
	private KkmStatusQuery kkmControl;

	/**
	 * Конструктор.
	 * 
	 * @param port порт
	 * @param options настройки ккм
	 * @param control контроль ошибок ккм 
	 */
	public ShtrihKkmDriver(SerialPort port, KkmOptions options, KkmStatusQuery control) {
		// super must be the first statement, so the null checks below run only after the base
		// class has already received port and options.
		super(DeviceType.ShtrihKkm, port, options);
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		if (options == null) {
			throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
		}
		if (control == null) {
			throw new IllegalArgumentException("Нуждаюсь в KkmControl");
		}

		// The printer wraps this same protocol instance, so text printing and fiscal commands
		// share one serial channel and must not run at the same time.
		protocol = new KkmDriver(port);

		kkmControl = control;

		printer = new ShtrihPrinter(protocol);

		log = Logger.getLogger("print");
		// With additivity off, log4j keeps "print" messages out of parent loggers; they go only to
		// appenders attached to this logger.
		log.setAdditivity(false);

		// A password is applied only if it is all decimal digits, e.g. "0030" becomes 30, while
		// null, "" or "12a" keep the protocol default; a digit string beyond int range makes
		// parseInt throw from the constructor.
		if (options.getAdminPassword() != null && options.getAdminPassword().matches("^\\d+$")) {
			log.info("Установлен пароль администратора");
			protocol.setAdminPassword(Integer.parseInt(options.getAdminPassword()));
		} else {
			log.info("Используется пароль администратора по-умолчанию");
		}

		if (options.getOperatorPassword() != null && options.getOperatorPassword().matches("^\\d+$")) {
			log.info("Установлен пароль оператора");
			protocol.setOperatorPassword(Integer.parseInt(options.getOperatorPassword()));
		} else {
			log.info("Используется пароль оператора по-умолчанию");
		}

		// The bundle supplies the printed item names "comission" and "change" used by the sale
		// methods.
		bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");

		// At this point only vendor and port are known; model, protocol, serial and firmware are
		// filled in later by loadKkmInfo and loadExtendedStatus.
		deviceInfo = new DeviceInfo(DeviceType.ShtrihKkm);
		deviceInfo.setVendor("Штрих-М");
		deviceInfo.setPort(port.getName());

		// feedLines stays 0 when scroll is null, zero or negative, and then only the fixed feeds
		// in the print methods apply.
		if (options.getScroll() != null && options.getScroll() > 0) {
			feedLines = options.getScroll();
		}
	}

	// ------------------- Вспомогательные методы для получения информации об устройстве

	/**
	 * Запросить информацию об устройстве.
	 */
	private ShtrihInfo loadKkmInfo() throws IOException {
		// Only a successful reply is cached. After a failure kkmInfo stays null, the next call
		// asks the device again, and callers must handle a null return.
		if (kkmInfo == null) {
			OperationResult2<ShtrihInfo> response = protocol.getDeviceInfo();
			if (response.isSuccess()) {
				kkmInfo = response.getData();
				log.info("Информация о ККМ:");
				log.info("    Модель: " + kkmInfo.getModel());
				log.info("    Название: " + kkmInfo.getName());
				log.info("    Протокол: " + kkmInfo.getProto() + "." + kkmInfo.getSubproto());
				log.info("    Тип: " + kkmInfo.getType() + "." + kkmInfo.getSubtype());

				// For example, name "ABC" with model 7 is stored as "ABC,id=7".
				deviceInfo.setModel(kkmInfo.getName() + "," + "id=" + kkmInfo.getModel());
				deviceInfo.setProto(kkmInfo.getProto() + "." + kkmInfo.getSubproto());

			} else {
				log.error("Получена ошибка на запрос информации о ккм: " + response.getError());
			}
		}
		return kkmInfo;
	}

	/**
	 * Запросить расширенную информацию об устройстве.
	 */
	private LongStatus loadExtendedStatus() throws IOException {
		// Same lazy caching as loadKkmInfo. getRenderer, printXReport and the clock methods call
		// getFirmwareInfo directly, so they always see fresh data and never touch this cache.
		if (extendedStatus == null) {
			OperationResult2<LongStatus> response = protocol.getFirmwareInfo();
			if (response.isSuccess()) {
				extendedStatus = response.getData();
				
				log.info("Расширенный статус:");
				log.info("    Версия ПО фискальной памяти     : " + extendedStatus.getSoftwareVersionFm());
				log.info("    Сборка ПО фискальной памяти     : " + extendedStatus.getSoftwareBuildFm());
				log.info("    Дата сборки ПО фискальной памяти: " + extendedStatus.getSoftwareDateBuildFm());
				log.info("    Версия ПО фискального регистратора     : "
						+ extendedStatus.getSoftwareVersionFr());
				log.info("    Сборка ПО фискального регистратора     : "
						+ extendedStatus.getSoftwareBuildFr());
				log.info("    Дата сборки ПО фискального регистратора: "
						+ extendedStatus.getSoftwareDateBuildFr());
				log.info("    ИНН: " + extendedStatus.getTaxNumber());
				log.info("    Заводской номер: " + extendedStatus.getNumber());
				log.info("    Количество свободных записей в ФП: "
						+ extendedStatus.getAvaliableRecordsFm());
				
				// The serial is the device number as text, and the info field holds the count of
				// free fiscal-memory records.
				deviceInfo.setSerial(Integer.toString(extendedStatus.getNumber()));
				deviceInfo.setFirmware("ККТ: "
						+ extendedStatus.getSoftwareVersionFr()
						+ "/"+ extendedStatus.getSoftwareBuildFr()
						+ " от "	+ extendedStatus.getSoftwareDateBuildFr()
						);
				deviceInfo.setFirmware1("ФП: "
						+ extendedStatus.getSoftwareVersionFm()
						+ "/" + extendedStatus.getSoftwareBuildFm()
						+ " от "+ extendedStatus.getSoftwareDateBuildFm()
						);
				deviceInfo.setInfo(Integer.toString(extendedStatus.getAvaliableRecordsFm()));
			} else {
				log.error("Получена ошибка на запрос информации о ккм: " + response.getError());
			}
		}
		return extendedStatus;
	}

	// ------------------- ККМ. Отчеты

	/**
	 * Напечатать X-отчет.
	 */
	@Override
	public final ReportResult openShift() throws IOException {
		log.info("Пробую снять X-отчет");
		// printDayReport is the command this method sends (logged as the X-report); 0 means
		// success, and any other value becomes an error ReportResult carrying its message.
		int res = protocol.printDayReport();
		ResultMessages.logResult(res);
		if (res == 0) {
			// отрезаем и вытаскиваем
			ShtrihInfo info = loadKkmInfo();
			// The cut and keyboard-unlock steps run only for model id 15 and only after a
			// successful report; their results are just logged and never change the returned
			// result.
			if (info != null && info.getModel() == 15) {
				log.info("Пробую отрезать чек");
				int cutRes = protocol.cutPaper(true);
				ResultMessages.logResult(cutRes);
				log.info("Пробую выдать чек");
				cutRes = protocol.setKeyboardLock(false);
				ResultMessages.logResult(cutRes);
			}
		}
		return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
	}

	/**
	 * Закрыть смену. Напечатать Z-отчет. Открыть новую смену.
	 */
	@Override
	public final ReportResult closeShift() throws IOException {
		log.info("Пробую снять Z-отчет");
		// On success, listeners are told a shift was closed, with no ZReportInfo attached.
		int res = protocol.printDayReportToMemory();
		ResultMessages.logResult(res);
		if (res == 0) {
			ShtrihInfo info = loadKkmInfo();
			if (info != null && info.getModel() == 15) {
				log.info("Пробую отрезать чек");
				int cutRes = protocol.cutPaper(true);
				ResultMessages.logResult(cutRes);
				log.info("Пробую выдать чек");
				cutRes = protocol.setKeyboardLock(false);
				ResultMessages.logResult(cutRes);
			}
			notifyReport((ZReportInfo) null);
		}

		// открываем смену
		if (res == 0 || res == 22) {
			log.info("Пробую снова открыть смену");
			int openRes = protocol.readShiftState();
			ResultMessages.logResult(openRes);
		}

		return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
	}

	// ------------------- ККМ. Операции

	/**
	 * Напечатать Z-отчеты из памяти.
	 */
	@Override
	public final ReportResult cancelCheck() throws IOException {
		log.info("Пробую снять Z-отчет из памяти");
		// Sends printEklzReport (logged as printing Z-reports from memory) and then, on success,
		// applies the same model-15 cut tail as the other report methods.
		int res = protocol.printEklzReport();
		ResultMessages.logResult(res);
		if (res == 0) {
			ShtrihInfo info = loadKkmInfo();
			if (info != null && info.getModel() == 15) {
				log.info("Пробую отрезать чек");
				int cutRes = protocol.cutPaper(true);
				ResultMessages.logResult(cutRes);
				log.info("Пробую выдать чек");
				cutRes = protocol.setKeyboardLock(false);
				ResultMessages.logResult(cutRes);
			}
		}
		return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
	}

	/**
	 * Касса. Проведение платежа. Печать чека.
	 */
	@Override
	public final void printOperation(Operation operation, RenderData data) throws IOException {
		// Services flagged non-fiscal bypass the status check and all fiscal commands.
		// Boolean.TRUE.equals treats a null flag as fiscal.
		if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
			print(operation, data);
			return;
		}
		if (operation == null) {
			throw new IllegalArgumentException("Нуждаюсь в Operation");
		}
		// Проверим статус
		checkStatus();
		
		log.info("Печатаю чек продажи");
		// The sums choose the branch: cash > 0, not a copy and no cashless gives a full fiscal
		// check; cash > 0, not a copy, with cashless gives the mixed check; anything else, such as
		// zero cash or a copy, prints only a non-fiscal slip.
		SumResult sr = operation.getSumResult();
		try {
			// задаем количество стороках в интервале прокрутки после печати
			int stringCount = 5;

			// For example, cash 100, an empty cashless sum and an original operation take this
			// branch.
			if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && sr.getCashLess().isEmpty()) {
				log.info("Печатаем фискальный чек");
				// Открываем чек
				openCheck(operation);
				// Продажа услуги
				if (data.isUseFiscalDepartments()) {
					// Продажа на отделе 1
					if (operation.getSumResult().getOut().getBasicSum() > 0) {
						log.info("Добавляю продажу товара: "
								+ operation.getSumResult().getOut().getBasicSum());
						// The last argument selects the department: 1 for the service amount here,
						// 2 for the commission below.
						int res = protocol.sellItem(128, operation
								.getService().getPrintName(), operation.getSumResult().getOut()
								.getBasicSum(), 1000, 1);
						// The flag is set before checkResult runs, so it stays set whatever
						// happens next, and getRenderer then reports an error on every later poll.
						if (res == 0xA6) {
							globalError = true;
							log.info("Ставлю глобальную ошибку");
						}
						ResultMessages.checkResult(res);
						// Each sold item adds two lines to the feed passed to printText; service,
						// commission and change together give 5 + 2 + 2 + 2 = 11.
						stringCount += 2;
					}
					// Продажа на отделе 2
					if (operation.getSumResult().getCommission().getBasicSum() > 0) {
						log.info("Добавляю продажу товара: "
								+ operation.getSumResult().getCommission().getBasicSum());
						int res = protocol.sellItem(128, bundle.getString("comission"),
								operation.getSumResult().getCommission().getBasicSum(), 1000, 2);
						ResultMessages.checkResult(res);
						stringCount += 2;
					}
				} else {
					// Бездепартаментский режим
					if (operation.getSumResult().getOut().getBasicSum()
							+ operation.getSumResult().getCommission().getBasicSum() > 0) {
						// Without departments, service and commission are merged into one item on
						// department 1, e.g. out 100 and commission 5 are sold as 105, although
						// the log shows only the 100.
						log.info("Добавляю продажу товара: "
								+ operation.getSumResult().getOut().getBasicSum());
						int res = protocol.sellItem(128, operation
								.getService().getPrintName(), operation.getSumResult().getOut()
								.getBasicSum()
								+ operation.getSumResult().getCommission().getBasicSum(), 1000, 1);
						ResultMessages.checkResult(res);
						stringCount += 2;
					}
				}
				// Если есть сдача
				if (operation.getSumResult().getChange().getBasicSum() > 0) {
					// Change is sold as its own item on department 1 whichever department mode is
					// active.
					log.info("Добавляю продажу карты сдачи: "
							+ operation.getSumResult().getChange().getBasicSum());
					int res = protocol.sellItem(128, bundle.getString("change"), operation
							.getSumResult().getChange().getBasicSum(), 1000, 1);
					ResultMessages.checkResult(res);
					stringCount += 2;
				}

				// Нефискальный документ
				String lines[] = RenderManager.renderingOperation(DeviceType.ShtrihKkm, operation, data);
				// Only the first rendered block is printed; a null or empty render prints an empty
				// string, still followed by stringCount lines of feed.
				printer.printText(lines != null && lines.length > 0 ? lines[0] : "", stringCount); 
				if (feedLines > 0) {
					log.info("Прокручиваю строк: " + feedLines);
					printer.setMode(feedLines);
				}
				// Оплата
				log.info("Закрываю чек");
				// Payment closes the fiscal check with the cash sum and the cashless sum; in this
				// branch the cashless sum is empty.
				int res = protocol.payWithCash(sr.getCash().getBasicSum(), sr.getCashLess()
						.getBasicSum());
				ResultMessages.checkResult(res);
				// Пауза после оплаты
				try {
					// The 500 ms pause sits between payment and the keyboard lock. An interrupt
					// restores the thread's interrupt flag and printing continues without the
					// pause.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
				// The keyboard-lock result is ignored.
				protocol.setKeyboardLock(true);
				
				log.info("Процедура печати завершена");
			} else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && !sr.getCashLess().isEmpty()) {
				// Если оплата смешанная, то пробиваем на оплату налом как фискальный документ, 
				// а остальное печатаем как нефиск документ.
				log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
				// In the mixed case only the cash amount is sold as a fiscal item; the rest of the
				// document is printed as non-fiscal text inside the check.
				openCheck(operation);
				//продажа услуги
				log.info("Добавляю продажу товара: "
						+ sr.getCash());
				int res = protocol.sellItem(128, operation
						.getService().getPrintName(), sr.getCash()
						.getBasicSum(), 1000, 1);
				ResultMessages.checkResult(res);
				
				//открываем нефиск документ
				log.info("Открываю нефискальный документ");
				// printFiscalSummary and printFiscalDetail bracket the non-fiscal text, as the
				// logs say. Their results are only logged, so a failure does not stop the
				// sequence.
				res = protocol.printFiscalSummary();
				ResultMessages.logResult(res);
				
				// печатаем нефиск документ
				String lines[] = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
				// Here rendering uses the ShtrihPrinter device type, while the full fiscal branch
				// above renders for ShtrihKkm.
				printer.setModel(lines != null && lines.length > 0 ? lines[0] : ""); 
				if (feedLines > 0) {
					log.info("Прокручиваю строк: " + feedLines);
					printer.setMode(feedLines);
				}
				
				//закрываем нефиск документ
				log.info("Закрываю нефискальный документ");
				res = protocol.printFiscalDetail();
				ResultMessages.logResult(res);
				
				//закрываем чек
				log.info("Закрываю чек");
				// Payment passes 0 as the cashless amount, and its result is only logged, so a
				// failed payment does not raise an error.
				res = protocol.payWithCash(sr.getCash().getBasicSum(),0);
				ResultMessages.logResult(res);
				
				protocol.setKeyboardLock(true);
				log.info("Процедура печати завершена");
				
				//Если есть второй чек
				if (lines!=null && lines.length > 1 && !lines[1].trim().isEmpty() ) {
					// ДВОЙНАЯ ПЕЧАТЬ
					ThreadUtil.sleep(3000);
					// A non-blank second block is printed as a separate slip 3 s after the check:
					// text, then a feed of 4 + feedLines, then a cut.
					log.info("Печатаю второй чек: " + lines[1].trim() );
					printer.setModel(lines[1].trim()); 
					printer.setMode(4+feedLines);
					printer.cut();
				}

			} else {
				// No fiscal command is sent here; the slip uses a fixed 5-line feed after the
				// text, then a feed of 4 + feedLines and a 1 s wait before the cut.
				log.info("Печатаем нефискальный чек");
				String lines[] = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
				// Нефискальный документ
				log.info("Посылаю на печать");
				printer.printText(lines != null && lines.length > 0 ? lines[0] : "", 5);
				log.info("Прокручиваю строк: " + (4 + feedLines));
				printer.setMode(4 + feedLines);
				ThreadUtil.sleep(1000);
				log.info("Отрезаю");
				printer.cut();
				log.info("Печать завершена");
			}
		} catch (IOException ex) {
			// I/O errors are reported to listeners and rethrown. Any other exception is also
			// reported and rethrown wrapped in an IOException.
			log.error("Ошибка ввода/вывода при печати чека", ex);
			notifyError(operation, null, ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			log.error("Не удалось распечатать чек", ex);
			notifyError(operation, null, ex.getMessage());
			throw new IOException(ex);
		}
	}

	/**
	 * Печать чеков инкассации
	 */
	@Override
	public final void printMoney(MoneyCollection moneyCollection, RenderData data)
			throws IOException {
		RenderFactory.createMoneyCollectionRender(DeviceType.ShtrihKkm, data.getRenderName());
		// Each rendered block becomes its own slip, with 3 s between blocks. Blank blocks print
		// nothing but still count toward the delay, so ["A", "", "B"] prints A, waits 3 s, waits
		// another 3 s, then prints B.
		String[] res = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter, moneyCollection,
				data);
		
		if (res != null && res.length > 0) {
			log.info("Всего чеков " + res.length);
			for (int i = 0; i < res.length; i++) {
				if (i != 0) {
					ThreadUtil.sleep(3000);
				}
				String line = res[i];

				if (line != null && !line.trim().isEmpty()) {
					printer.setModel(line);
					printer.setMode(4 + feedLines);
					ThreadUtil.sleep(1000);
					printer.cut();
				}
			}
		}
	}

	/**
	 * Получить состояние устройств.
	 */
	@Override
	public final PrinterStatus getRenderer() throws IOException {
		// checkStatus runs first and may continue an interrupted print or cancel an open document
		// before the status snapshot below is taken.
		checkStatus();

		PrinterStatus status = new PrinterStatus();
		OperationResult2<Status> response = protocol.getStatus();
		if (response.isSuccess()) {
			Status current = response.getData();

			// A status is logged only when it differs from the last one by equals, which keeps
			// repeated polls out of the log.
			if (lastStatus == null || !lastStatus.equals(current)) {
				log.info("Получен статус: " + current);
				lastStatus = current;
			}
			// In mode 3 polling itself closes the shift: printXReport first, and if that fails,
			// cancelCheck and then closeShift. The status is then read again so the flags below
			// describe the device after the report.
			if (current.getMode() == 3) {
				ReportResult res = printXReport(); // отчет и закрытие смены
				if (res.getResult() != 0) {
					log.info("Не удалось снять отчет в память");
					log.info("Печатаю отчеты из памяти");
					res = cancelCheck(); // копируем все отчеты
					log.info("Закрываю текущую смену");
					res = closeShift(); // закрываем смену
				} else {
					log.info("Отчет в память снят успешно");
				}
				response = protocol.getStatus();
				if (response.isSuccess()) {
					current = response.getData();
				}
			}
			// Paper-near-end is true when bit 0x02 is clear; flags 0x04 give true, and flags 0x06
			// give false.
			status.setPaperNearEnd((current.getFlags() & 0x02) == 0);
			status.setPaperEnd(current.getSubmode() == 1
					|| current.getSubmode() == 2);
			// Modes 3, 5 and 6 mark the device offline; in other modes online stays as
			// PrinterStatus initializes it.
			if (current.getMode() == 3 || current.getMode() == 5
					|| current.getMode() == 6) {
				status.setOnline(false);
			}
			// This result is discarded; the number is requested again below.
			protocol.getLastCheckNumber();

		} else {
			// A failed status request marks an error, but the firmware and check-number queries
			// below still run.
			log.error("Ошибка при запросе статуса: " + ResultMessages.getMessage(response));
			status.setError(true);
		}

		// Extended status is only logged when it changes; it does not update extendedStatus or
		// deviceInfo.
		OperationResult2<LongStatus> extResponse = protocol.getFirmwareInfo();
		if (extResponse.isSuccess()) {
			if (lastExtendedStatus == null || !lastExtendedStatus.equals(extResponse.getData())) {
				log.info(extResponse.getData());
				lastExtendedStatus = extResponse.getData();
			}
		} 

		OperationResult2<Short> res = protocol.getLastCheckNumber();
		// Only error 0x71 (logged as a cutter error) marks the status as an error; other errors
		// from this query are ignored.
		if (res.getError() == 0x71) {
			log.info("Блокирую ФР по ошибке отрезчика");
			// Ошибка отрезчика. Блокируем
			status.setError(true);
		}
		
		// Once a sale has set globalError, every later poll returns an error status.
		if (globalError) {
			status.setError(globalError);
		}

		return status;
	}

	/**
	 * Получить номер последнего чека.
	 */
	@Override
	public final short getStatusCode() {
		try {
			// Returns the last check number; any failure, including an IOException, is logged and
			// yields 0, so callers cannot tell a failure from check number 0.
			OperationResult2<Short> numberResponse = protocol.getLastCheckNumber();
			if (numberResponse.isSuccess()) {
				return numberResponse.getData().shortValue();
			}
			log.error("Ошибка при запросе номера чека: "
					+ ResultMessages.getMessage(numberResponse));
		} catch (IOException e1) {
			log.error("Ошибка при получении номера чека");
		}
		return 0;
	}

	/**
	 * Подключиться к устройству.
	 */
	@Override
	public final void connect() throws IOException {
		// Opens the protocol channel; cancel closes it again.
		protocol.open();
	}

	/**
	 * Закрыть соединение с устройством.
	 */
	@Override
	public final void cancel() {
		protocol.close();
	}

	/**
	 * Доступно ли устройство
	 * 
	 * @return если порт открыт, то возврашаем <code>true</code>.
	 */
	@Override
	public final boolean isOnline() {
		// Reflects only whether the serial port is open, not the device mode or its error state.
		return protocol.getPort().isOpen();
	}

	/**
	 * Информация об устройстве для удаленной диагностики.
	 */
	@Override
	public final DeviceInfo getDeviceInfo() {
		// Model, protocol, serial and firmware are present only after loadKkmInfo and
		// loadExtendedStatus have succeeded, e.g. via disconnect or a report on the model-15 path.
		return deviceInfo;
	}

	// -------------------- Служебные методы для ShtrihKkmDriver --------------------

	/**
	 * Открыть чек.
	 */
	private void openCheck(Operation operation) throws IOException, Exception {
		log.info("Пробую открыть чек");
		// setPrintMode(0) is the command this method sends to open the check. Result 0x4E (shift
		// over 24 hours) triggers printXReport and one retry, which goes through checkResult; if
		// the report fails, only an error is logged and the method returns normally.
		int res = protocol.setPrintMode(0);
		ResultMessages.logResult(res);
		if (res != 0) {
			switch (res) {
			case 0x4E: // Смена превысила 24 часа
				log.info("Смена превысила 24 часа");
				res = printXReport().getResult();
				ResultMessages.logResult(res);
				if (res != 0) {
					log.error("ФР не поддерживает снятие отчетов в память");
				} else {
					log.info("Смена успешно закрыта в память. Пробуем открыть заново");
					res = protocol.setPrintMode(0);
					ResultMessages.checkResult(res);
				}
				break;
			default:
				// Any other nonzero result is passed to handleError, which notifies listeners;
				// openCheck then returns normally and the caller continues with the sale.
				handleError(operation, "openCheck", res);
			}
		}
	}

	/**
	 * Проверить статус.
	 */
	private void checkStatus() throws IOException {
		// A failed status request is ignored. Submode 3 sends protocol.printXReport (logged as
		// continue printing), and a mode whose low eight bits equal 8 sends printSectionReport
		// (logged as cancelling the check). Both results are only logged.
		OperationResult2<Status> response = protocol.getStatus();
		if (response.isSuccess()) {
			Status current = response.getData();
			log.debug("Статус: " + current);
			if (current.getSubmode() == 3) {
				log.info("Требуется команда продолжения печати");
				log.info("Результат 'продолжение печати': " + protocol.printXReport());
			}
			if (((current.getMode() & 0xFF) == 8)) {
				// закрываю документ, если он остался открытым
				log.info("Открыт документ. Закрываю");
				log.info("Результат 'отмены чека': " + protocol.printSectionReport());
			}
		}
	}

	/**
	 * Запросить информацию об устройстве для диллера.
	 */
	@Override
	public void disconnect() throws IOException {
		// Fills deviceInfo from the device. Because of the caching, a second call sends no
		// requests once both loads have succeeded.
		loadKkmInfo();
		loadExtendedStatus();
	}

	/**
	 * Сообщить об ошибке выполнения команды.
	 */
	private void handleError(Operation operation, String command, int result)
			throws IOException {
		String suffix = "";
		// For result 0x73 the current mode and submode are appended, e.g. mode 4 with submode 0
		// adds "[mode=4.0]". If that status request fails, the suffix stays empty.
		if (result == 0x73) {
			OperationResult2<Status> response = protocol.getStatus();
			if (response.isSuccess()) {
				suffix = "[mode=" + response.getData().getMode() + "."
						+ response.getData().getSubmode() + "]";
			} else {
				log.error("Ошибка при запросе статуса: "
						+ response.getData());
			}
		}

		notifyError(operation, command, ResultMessages.getMessage(result) + suffix);
	}
	
	/**
	 * Настройки по-умолчанию не поддерживаются.
	 */
	@Override
	public final void resetDevice() {
		// Sends nothing to the device.
		log.info("Настройки 'по-умолчанию' отсутствуют");
	}
	
	/**
	 * Касса. Проведение платежа. Печать чека.
	 */
	@Override
	public final void printGroup(GroupOperation operation, RenderData data) throws IOException {
		// Unlike printOperation, the null check comes before the non-fiscal flag check.
		if (operation == null) {
			throw new IllegalArgumentException("Нуждаюсь в Operation");
		}
		if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
			print((Operation) operation, data);
			return;
		}
		// Проверим статус
		checkStatus();
		log.info("Печатаю чек продажи");
		SumResult sr = operation.getSumResult();
		try {
			// задаем количество стороках в интервале прокрутки после печати
			int stringCount = 5;
			
			// Фискальный чек
			if (sr.getCash().getBasicSum() > 0) {
				// Открываем чек
				openCheck(operation);
				// Печатаем подуслуги в табличном виде.
				if (operation.getChildOperations() != null && !operation.getChildOperations().isEmpty()) {
					log.info("Печатаю табличную часть документа");
					for (ChildOperation co : operation.getChildOperations()) {
						log.info("Обрабатываю подуслугу: " + co);
						// Each child operation is sold on department 1 with its own outcome sum,
						// e.g. two children plus commission give a feed of 5 + 2 + 2 + 2 = 11.
						int res = protocol.sellItem(128, co.getService().getPrintName(), co.getSumOutcome().getBasicSum(), 1000, 1);
						ResultMessages.checkResult(res);
						stringCount += 2;
					}
				}
				// Продажа на отделе 2
				if (operation.getSumResult().getCommission().getBasicSum() > 0) {
					log.info("Добавляю продажу комиссии: "
							+ operation.getSumResult().getCommission().getBasicSum());
					int res = protocol.sellItem(128, bundle.getString("comission"),
							operation.getSumResult().getCommission().getBasicSum(), 1000, 2);
					ResultMessages.checkResult(res);
					stringCount += 2;
				}
				// Если есть сдача
				if (operation.getSumResult().getChange().getBasicSum() > 0) {
					log.info("Добавляю продажу карты сдачи: "
							+ operation.getSumResult().getChange().getBasicSum());
					int res = protocol.sellItem(128, bundle.getString("change"), operation
							.getSumResult().getChange().getBasicSum(), 1000, 1);
					ResultMessages.checkResult(res);
					stringCount += 2;
				}
				// Нефискальный документ
				String lines[] = RenderManager.renderingGroupOperation(DeviceType.ShtrihPrinter, operation, data);
				printer.printText(lines != null && lines.length > 0 ? lines[0] : "", stringCount); 
				if (feedLines > 0) {
					log.info("Прокручиваю строк: " + feedLines);
					printer.setMode(feedLines);
				}
				// Оплата
				log.info("Закрываю чек");
				int res = protocol.payWithCash(sr.getCash().getBasicSum(), sr.getCashLess().getBasicSum());
				ResultMessages.checkResult(res);
				// пауза после оплаты
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
				protocol.setKeyboardLock(true);
				log.info("Процедура печати завершена");
			} else {
				String lines[] = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
				// Нефискальный документ
				printer.printText(lines != null && lines.length > 0 ? lines[0] : "", 5); 
				printer.setMode(4 + feedLines);
				ThreadUtil.sleep(1000);
				printer.cut();
			}
		} catch (IOException ex) {
			log.error("Ошибка ввода/вывода при печати чека", ex);
			notifyError(operation, null, ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			log.error("Не удалось распечатать чек", ex);
			notifyError(operation, null, ex.getMessage());
			throw new IOException(ex);
		}
	}
	
	/**
	 * Снять Z-отчет в память.
	 */
	@Override
	public ReportResult printXReport() throws IOException {
		log.info("Закрываю отчет в память");
		// Tries to close the shift into memory first. Result 0x37 (logged as unsupported) falls
		// back to a paper report if kkmControl.isAvailable(), 0x4B (logged as buffer full) empties
		// memory and retries if kkmControl.hasError(), 0 waits for readiness and checks the clock,
		// and any other code is returned unchanged.
		int resXAsZ = protocol.printZReportToMemory();
		ResultMessages.logResult(resXAsZ);
		if (resXAsZ == 0x37) {
			log.info("Печать Z-отчетов в память не поддерживается.");
			if (kkmControl.isAvailable()) {
				log.info("Настройка позволяет печатать отчеты на бумагу");
				log.info("Печатаю Z-отчет на бумагу");
				int res = protocol.printDayReportToMemory();
				ResultMessages.logResult(res);
				log.info("Ждем статуса 4.0");
				// Blocks until StatusWaiter sees the state logged as "4.0"; the outcome of the
				// wait is not checked.
				StatusWaiter.waitReady(protocol, 0x04, 0);
				log.info("Готово");
				// уведомляем о закрытии смены
				if (res == 0) {
					notifyReport((ZReportInfo) null);
				}
				return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
			}
			// Without permission from kkmControl, the original 0x37 result is returned with no
			// fallback.
			return new ReportResult(resXAsZ, resXAsZ != 0, ResultMessages.getMessage(resXAsZ));
		} else 	if (resXAsZ == 0x4B) {
			log.info("Буффер Z-отчетов переполнен");
			if (kkmControl.hasError()) {
				log.info("Настройка позволяет печатать отчеты на бумагу");
				log.info("Снимаю отчеты из памяти");
				int res = protocol.printEklzReport();
				ResultMessages.logResult(res);
				log.info("Ждем статуса 4.0");
				StatusWaiter.waitReady(protocol, 0x04, 0);
				log.info("Готово, снимаю Z-отчеты в память");
				// The retry's result replaces the original 0x4B, so the returned ReportResult
				// describes the second attempt.
				resXAsZ = protocol.printZReportToMemory();
				ResultMessages.logResult(resXAsZ);
				log.info("Ждем статуса 4.0");
				StatusWaiter.waitReady(protocol, 0x04, 0);
				log.info("Готово");
				// уведомляем о закрытии смены
				if (resXAsZ == 0) {
					notifyReport((ZReportInfo) null);
				}
				return new ReportResult(resXAsZ, resXAsZ != 0, ResultMessages.getMessage(resXAsZ));
			}
			return new ReportResult(resXAsZ, resXAsZ != 0, ResultMessages.getMessage(resXAsZ));
		} else 	if (resXAsZ == 0) {
			log.info("Ожидаем статуса 4.0");
			StatusWaiter.waitReady(protocol, 0x04, 0);
			// вычисляем время на сколько расходятся
			Date nowDate = new Date();
			
			log.info("Локальное время: " + nowDate);
			OperationResult2<LongStatus> firmwareInfo = protocol.getFirmwareInfo();
			if (firmwareInfo.isSuccess()) {
				log.info("Время ккм: " + firmwareInfo.getData().getDate());
				
				// The threshold of 300000 ms is 5 minutes. A device 6 minutes off (360000 ms) gets
				// time, date and fiscal date all set from the single nowDate taken before the
				// firmware query.
				if (Math.abs(firmwareInfo.getData().getDate().getTime() - nowDate.getTime()) > 300000) {
					log.info("Время отличается более чем на 5 минут, корректирую");
					log.info("Устанавливаю время: " + protocol.setTime6(nowDate));
					log.info("Устанавливаю дату: " + protocol.setDate(nowDate));
					log.info("Подтверждаю дату: " + protocol.setFiscalDate(nowDate));
				} else {
					log.info("Корректировка времени не требуется");
				}
				
			} else {
				log.error("Ошибка при получении статуса: " + ResultMessages.getMessage(firmwareInfo));
			}
			
			// уведомляем о закрытии смены
			notifyReport((ZReportInfo) null);
			
			return new ReportResult(resXAsZ, resXAsZ != 0, ResultMessages.getMessage(resXAsZ));
		}
		// Codes other than 0x37, 0x4B and 0 get no handling and no listener notification.
		log.info("Не могу обработать ошибку");
		return new ReportResult(resXAsZ, resXAsZ != 0, ResultMessages.getMessage(resXAsZ));
	}

	@Override
	public ReportResult requestReportByDate(Date sdate, Date edate,
			boolean shortReport, String password) throws IOException {
		
		// shortReport true sends 0 and false sends 1.
		int res = protocol.printFpReportByDateRange(sdate, edate, shortReport?0:1, password);
		
		return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
	}

	@Override
	public void printCustom(CustomData customData, RenderData renderData) throws IOException {
		String res[] = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter, customData, renderData);
		// Only the first rendered block is printed. It is fed 4 + feedLines lines and finished
		// with the full cut (reset) instead of cut.
		if (res != null && res.length > 0) {
			printer.setModel(res[0]);
			printer.setMode(4 + feedLines);
			printer.reset();
		} else {
			log.error("Нечего печатать");
		}
	}

	@Override
	public PrinterType getPrinterType() {
		return PrinterType.Kkm;
	}

	@Override
	public boolean isShiftOpen() throws IOException {
		// вычисляем время на сколько расходятся
		Date nowDate = new Date();
		// Returns true only when the device clock is more than 3 minutes ahead and at most 2 hours
		// ahead. Within 3 minutes, behind, or a failed query all give false.
		log.info("Локальное время: " + nowDate);
		
		OperationResult2<LongStatus> firmwareInfo = protocol.getFirmwareInfo();
		if (firmwareInfo.isSuccess()) {
			log.info("Время ккм: " + firmwareInfo.getData().getDate());
			
			// если расхождение во времени больше 3х минут
			long diff = Math.abs(firmwareInfo.getData().getDate().getTime() - nowDate.getTime());
			if ( diff > 3*60*1000) {
				log.info("Время отличается более чем на 3 минуты.");
			
				// время ккм отстает от локального
				if ((nowDate.getTime() - firmwareInfo.getData().getDate().getTime()) > 0) {
					log.info("Время ФР отстает. Сменим при закрытии смены");
					return false;
				} else {
					// время ккм опережает локальное не более чем на 2 часа
					if ((nowDate.getTime() - firmwareInfo.getData().getDate().getTime()) >= -(2*60*60*1000)) {
						return true;
					}
					log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
				}
			} else {
				log.info("Корректировка времени не требуется");
			}
			
		} else {
			log.error("Ошибка при получении статуса: " + ResultMessages.getMessage(firmwareInfo));
			return false;
		}
		return false;
	}

	/**
	 * Корректировка времени. Снятие отчета при окончании смены.
	 */
	@Override
	public void waitForReady() throws IOException, InterruptedException {
		log.info("Корректировка времени. Закрываем смену");
		// Follows the same branches as printXReport but returns nothing and runs correctDeviceTime
		// after each success. If kkmControl refuses a fallback, or the code is anything else,
		// nothing more is done.
		int resXAsZ = protocol.printZReportToMemory();
		ResultMessages.logResult(resXAsZ);
		if (resXAsZ == 0x37) {
			log.info("Печать Z-отчетов в память не поддерживается.");
			if (kkmControl.isAvailable()) {
				log.info("Настройка позволяет печатать отчеты на бумагу");
				log.info("Печатаю Z-отчет на бумагу");
				int res = protocol.printDayReportToMemory();
				ResultMessages.logResult(res);
				log.info("Ждем статуса 4.0");
				StatusWaiter.waitReady(protocol, 0x04, 0);
				log.info("Готово");
				if (res == 0) {
					// уведомляем о закрытии смены,
					//проверяем не сбито ли время на ФР
					notifyReport((ZReportInfo) null);
					correctDeviceTime();
				}
				return;
			}
		} else 	if (resXAsZ == 0x4B) {
			log.info("Буффер Z-отчетов переполнен");
			if (kkmControl.hasError()) {
				log.info("Настройка позволяет печатать отчеты на бумагу");
				log.info("Снимаю отчеты из памяти");
				int res = protocol.printEklzReport();
				ResultMessages.logResult(res);
				log.info("Ждем статуса 4.0");
				StatusWaiter.waitReady(protocol, 0x04, 0);
				log.info("Готово, снимаю Z-отчеты в память");
				resXAsZ = protocol.printZReportToMemory();
				ResultMessages.logResult(resXAsZ);
				log.info("Ждем статуса 4.0");
				StatusWaiter.waitReady(protocol, 0x04, 0);
				log.info("Готово");
				if (resXAsZ == 0) {
					// уведомляем о закрытии смены,
					//проверяем не сбито ли время на ФР
					notifyReport((ZReportInfo) null);
					correctDeviceTime();
				}
				return;
			}
		} else 	if (resXAsZ == 0) {
			log.info("Ожидаем статуса 4.0");
			StatusWaiter.waitReady(protocol, 0x04, 0);
			
			// уведомляем о закрытии смены,
			//проверяем не сбито ли время на ФР
			notifyReport((ZReportInfo) null);
			
			correctDeviceTime();
		}
		
	}

	/**
	 * Корректировка времени после закрытия смены.
	 */
	private void correctDeviceTime() throws IOException, InterruptedException {
		// вычисляем время на сколько расходятся
		Date nowDate = new Date();
		log.info("Локальное время: " + nowDate);
		// Unlike printXReport, this uses a 3-minute threshold and corrects the clock in both
		// directions.
		OperationResult2<LongStatus> firmwareInfo = protocol.getFirmwareInfo();
		if (firmwareInfo.isSuccess()) {
			log.info("Время ккм: " + firmwareInfo.getData().getDate());
			long diff = Math.abs(firmwareInfo.getData().getDate().getTime() - nowDate.getTime());
			// For example, a drift of 120000 ms is at most 180000 and is left alone; a device 5
			// minutes behind is set at once without waiting.
			if ( diff > 180*1000) {
				log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
				
				// When the device clock is ahead, the calling thread blocks for the whole drift plus
				// 10 s before the clock is set.
				// For example, a 4-minute drift of 240000 ms means a 250000 ms wait. An interrupt
				// ends the method with InterruptedException and the clock is left unchanged.
				if (firmwareInfo.getData().getDate().getTime() > nowDate.getTime()) {
					Thread.sleep(diff + 10*1000);
				}
				
				// nowDate is taken again after any wait, so the device receives the current time
				// rather than the time from before the sleep.
				nowDate = new Date();
				log.info("Устанавливаю время: " + protocol.setTime6(nowDate));
				log.info("Устанавливаю дату: " + protocol.setDate(nowDate));
				log.info("Подтверждаю дату: " + protocol.setFiscalDate(nowDate));
			} else {
				log.info("Корректировка времени не требуется");
			}
			
		} else {
			log.error("Ошибка при получении статуса: " + ResultMessages.getMessage(firmwareInfo));
		}
	}

}
