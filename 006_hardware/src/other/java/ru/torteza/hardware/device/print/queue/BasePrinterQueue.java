/*
 * Runs all work for one printer or fiscal register on a single worker thread. The public print,
 * report and printLastZreports methods only append requests to a concurrent queue, and run() takes
 * them out one at a time and sends each to the device through printObject. While the queue is
 * empty, run() refreshes the next check number and the device status every few seconds and pushes
 * the status to observers. Before 6 a.m. it may also correct the register clock. setPrinter must
 * be called before run(), because deviceType and every device call depend on it. The reportAndWait
 * methods skip the queue and call the device on the caller's thread, holding the same sync lock
 * that run() holds for each loop pass.
 */
package ru.torteza.hardware.device.print.queue;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.adv.AdvExtractor;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.KkmOnline;
import ru.torteza.hardware.device.print.kkm.LastReportsReqest;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.Loggable;
import ru.torteza.hardware.device.print.kkm.tablelogger.TableLogger;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.utils.CommonUtils;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.ThreadUtil;

public class BasePrinterQueue implements PrinterQueue {

	/**
	 * Minimum gap in milliseconds between idle status refreshes in run().
	 */
	private static final int UPDATE_TIMEOUT = 7000;

	/**
	 * Minimum gap between clock checks: 1000*60*110 = 6,600,000 ms, which is 110 minutes.
	 */
	private static final int TIME_CORRECT_TIMEOUT = 1000*60*110;
	
	/**
	 * Holds operations, group operations, custom documents, money collections and several kinds of
	 * report request; printObject tells them apart with instanceof.
	 */
	private final ConcurrentLinkedQueue<Object> queue;
	
	/**
	 * Lock held by run() for a whole loop pass and by each reportAndWait, so only one thread
	 * drives the device at a time.
	 */
	private final Object sync;
	
	private final Set<PrinterStatusObserver> observers;

	private Printer printer;
	/**
	 * Time of the last idle refresh; 0 means none yet, which forces a refresh on the first idle
	 * pass.
	 */
	private long last;
	/**
	 * Time of the last clock check; 0 means none yet, so the first eligible idle pass checks at
	 * once.
	 */
	private long lastTimeCorrection;
	
	/**
	 * While true, print and printGroup log and drop incoming operations instead of queueing them.
	 */
	private volatile boolean lockOnTimeCorrection;
	private final Logger log;
	/**
	 * Level captured at construction; printObject restores it after it may have raised the level
	 * to hide a check.
	 */
	private final Level logLevel;
	/**
	 * Cached next check number, refreshed by run() after each printed object and on each idle
	 * refresh.
	 */
	private short lastCheck;
	private DeviceType deviceType;
	/**
	 * Last polled status; it stays null until the first idle refresh, and while null, operations
	 * are sent to the device.
	 */
	private PrinterStatus lastStatus = null;

    public BasePrinterQueue() {
		queue = new ConcurrentLinkedQueue<Object>();
		log = Logger.getLogger("print");
		logLevel = log.getLevel();
		listeners = new HashSet<PrinterInfoListener>();
		sync = new Object();
		observers = new HashSet<PrinterStatusObserver>();
	}
    
    @Override
    public void setPrinter(Printer printer){
    	this.printer = printer;
    	// The device type is looked up by enum name from the printer's info, so valueOf throws
    	// IllegalArgumentException for an unknown name.
    	deviceType = DeviceType.valueOf(printer.getInfo().getDeviceType());
    }

	@Override
	public PrinterType getPrinterType() {
		return printer.getType();
	}
    
	private final Set<PrinterInfoListener> listeners;

	@Override
	public void addInfoListener(PrinterInfoListener listener){
		if(listener == null){
			return;
		}
		listeners.add(listener);
	}
    
	@Override
	public void print(Operation service){
		if(service == null){
			return;
		}
		log.info("Добавлен новый платеж "+service);
		// Operations that arrive during clock correction are discarded, not kept for later.
		if(!lockOnTimeCorrection){
			queue.add(service);
		} else {
			log.info("ККМ заблокирована на корректировке времени");
		}
	}
	
	@Override
	public void printGroup(GroupOperation operation){
		if(operation == null){
			return;
		}
		log.info("Добавлен новый платеж "+operation);
		if(!lockOnTimeCorrection){
			queue.add(operation);
		} else {
			log.info("ККМ заблокирована на корректировке времени");
		}
	}

	@Override
	public void printCustomDocument(CustomData customData) {
		if(customData == null){
			return;
		}
		log.info("Добавлен новый произвольный документ "+customData);
		// Custom documents and money collections are queued even during clock correction.
		queue.add(customData);
	}

	@Override
	public void print(MoneyCollection moneyCollection) {
		if(moneyCollection == null){
			return;
		}
		log.info("Добавлена новая инкассация "+moneyCollection);
		queue.add(moneyCollection);
	}

	@Override
	public void report(ReportRequest request) {
		if(request == null || request.getKkmOperation() == null){
			throw new NullPointerException();
		}
		log.info("Необходима печать отчета: "+request);
		queue.add(request);
	}

	@Override
	public ReportResult reportAndWait(ReportRequest request) throws Exception {
		if(request == null || request.getKkmOperation() == null){
			throw new NullPointerException();
		}
		log.info("reportAndWait "+request);
		ReportResult rr;
		synchronized (sync) {
			log.info("Необходима печать отчета: "+request);
			ReportResultStub r = new ReportResultStub();
			reportRequest(request, r);
			if(r.getResult() != null){
				rr = r.getResult();
			} else if(r.getEx() != null){
				throw new Exception(r.getEx());
			} else {
				throw new Exception("Not supported");
			}
		}
		return rr;
	}
	
	@Override
	public ReportResult reportAndWait(LastReportsReqest lastReports) throws Exception{
		if(lastReports == null){
			throw new NullPointerException();
		}
		log.info("reportAndWait "+lastReports);
		ReportResult rr;
		synchronized (sync) {
			log.info("Необходима печать копий отчетов: "+lastReports.getCount());
			ReportResultStub r = new ReportResultStub();
			// Same pattern as the ReportRequest overload, but through the private
			// printLastZreports, so only KkmOnline-typed printers give a result.
			printLastZreports(lastReports.getCount(), r);
			if(r.getResult() != null){
				rr = r.getResult();
			} else if(r.getEx() != null){
				throw new Exception(r.getEx());
			} else {
				throw new Exception("Not supported");
			}
		}
		return rr;		
	}
	
	@Override
	public ReportResult reportAndWait(ReportByDate r) throws Exception{
		if(r == null){
			throw new NullPointerException();
		}
		log.info("reportAndWait "+r);
		ReportResult rr;
		synchronized (sync) {
			log.info("Необходима печать отчета: "+r);
			ReportResultStub rs = new ReportResultStub();
			reportRequest(r, rs);
			if(rs.getResult() != null){
				rr = rs.getResult();
			} else if(rs.getEx() != null){
				throw new Exception(rs.getEx());
			} else {
				throw new Exception("Not supported");
			}
		}
		return rr;
	}
	
	@Override
	public void report(ReportByDate reportByDate) {
		log.info("Необходимо распечатать отчет по датам: "+reportByDate);
		queue.add(reportByDate);
	}

	@Override
	public short getCheckNumber() {
		return lastCheck;
	}
	
	@Override
	public void run() {
		log.info("Start thread");
		log.info("Handler: BasePrinterQueue");
		int errCount = 0;
		// Each pass reopens the device if it is closed and reads the setup tables if needed. It
		// then either prints one queued object or, when enough idle time has passed, refreshes the
		// check number and status.
		while (!Thread.currentThread().isInterrupted()) {
			// Clearing the flag here means it only lasts for the rest of the pass in which
			// correctTime was started.
			lockOnTimeCorrection = false;
			synchronized (sync) {
				Object obj = null;
				try {
					try {
						if(!printer.isOpen()){
							// Observers see an offline status before each reopen attempt; info
							// listeners are told only after open and init both succeed.
							notifyPrinterStatus(deviceType.getDeviceClass(), new PrinterStatus(false, false, false, false));
							log.info("Пробую открыть порт");
							printer.open();
							log.info("Порт успешно открыт. Инициализирую устройство");
							printer.init();
							log.info("Устройство проинициализировано. Отправляю info");
							for (PrinterInfoListener pil : listeners) {
								pil.onInfo(printer.getInfo());
							}
							log.info("Успех");
						}
						if(printer instanceof Loggable && !TableLogger.wasLogged()){
							log.info("Начинаю чтение настроечных таблиц");
							TableLogger.logTables((Loggable)printer);
							log.info("Чтение настроечных таблиц закончено");
						}
						
						obj = queue.poll();
						if(obj != null){
							log.info("Запрашиваю статус принтера");
							// An object goes to the device when no status is known yet, when the
							// last status is working, or when it is not an Operation, so reports
							// and money collections are still tried while the device is in error.
							// A skipped operation has already been removed by poll and is not put
							// back.
							if(lastStatus == null || lastStatus.isWork() || !(obj instanceof Operation)){
								// печатаем чек или если не было онлайна то сразу пытаемся
								// отпечатать любой чек. вдруг устройство ожило
								printObject(obj);
								// Waits 4 s after printing before asking the device for the next
								// check number.
								Thread.sleep(4000);
								lastCheck = printer.nextCheckNumber();
								log.debug("Получен следующий номер чека: "+lastCheck);
							} else {
								log.info("Принтер в ошибке, не посылаем на печать");
							}
							Thread.sleep(2000);
						} else if(last == 0 || Math.abs(System.currentTimeMillis() - last) > UPDATE_TIMEOUT){
							lastCheck = printer.nextCheckNumber();
							log.debug("Получен следующий номер чека: "+lastCheck);
							last = System.currentTimeMillis();
							PrinterStatus ps = null;
							
							// Retries only when the device has just gone from working to not
							// working. Example: last status working and the current read fails, so
							// it tries up to 4 reads with 1.5 s between them, 4.5 s in all. There
							// is no sleep after the fourth read.
							for (int i = 0; i < 4; i++) {
								ps = printer.getStatus();
								if(ps.isWork() || lastStatus == null || !lastStatus.isWork()){
									// если текущий статус - работает, 
									//    то ничего более не проверяем
									// или если прошлый статус - не работает
									//    то не пытаемся его исправить
									break;
								}
								// если был сбой на линии, то пытаемся через 1.5 сек
								if(i != 3){
									ThreadUtil.sleep(1500);
								}
							}
							// lastStatus is replaced only when the status changes, which also
							// limits the debug log to changes.
							if(!ps.equals(lastStatus)){
								log.debug("Текущий статус: "+ps);
								lastStatus = ps;
							}
							boolean zReportSyncTime; 
							try{
								 zReportSyncTime = ReferenceManager.getInstance().getPointOptions().iszReportSyncTime();
							}catch (ReferenceException e) {
								zReportSyncTime = false;
							}
							// Correction needs the point option and mayCorrectTime, no more than
							// once per 110 minutes, and only for KKM types. lastTimeCorrection is
							// stamped even when the hour check then skips, so a check at 10:00
							// pushes the next attempt past 11:50.
							if(zReportSyncTime && mayCorrectTime && (lastTimeCorrection == 0 || Math.abs(System.currentTimeMillis() - lastTimeCorrection) > TIME_CORRECT_TIMEOUT) 
									&& (printer.getType() == PrinterType.Kkm || printer.getType() == PrinterType.KkmOnline)){
								lastTimeCorrection = System.currentTimeMillis();
								int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								// The clock is only touched between 00:00 and 05:59 local time.
								if(hour < 6){
									log.info("Проверяем время ККМ");
									Kkm kkm = (Kkm)printer;
									if(kkm.isNeedCorrectTime()){
										lockOnTimeCorrection = true;
										notifyPrinterStatus( deviceType.getDeviceClass(), new PrinterStatus(false, true, false, false));
										kkm.correctTime();
									}
								}
							}
							
							//Устанавливаем онлайн уже после запроса состояния и логирования таблиц
							notifyPrinterStatus( deviceType.getDeviceClass(), ps);
							// A successful idle refresh ends an error streak.
							if(errCount != 0){
								log.info("Reset error count: "+errCount);
								errCount = 0;
							}
						}
						Thread.sleep(50);
					} catch (IOException ex){
						// Closing the port makes the next pass reopen and reinitialise the device.
						Thread.sleep(3000);
						log.error("I/O error, current error count: "+errCount,ex);
						printer.close();
						// errCount is read before it is increased, so the offline status goes out
						// on the fourth error in a row. The cap of 10 stops it from matching 3
						// again in the same streak, so the status is sent once per streak.
						if(errCount == 3){
							log.error("Слишком много ошибок, отсылаю ошибочный статус на cервер");
							PrinterStatus ps = new PrinterStatus();
							ps.setOnline(false);
							notifyPrinterStatus(deviceType.getDeviceClass(), ps);
						}
						if(errCount < 10){
							errCount++;
						}
					}
				} catch (InterruptedException e){
					// Setting the interrupt flag again ends the while loop, after which the
					// printer is closed.
					Thread.currentThread().interrupt();
				}
			}

			// Sleeping outside the sync block lets a waiting reportAndWait take the lock between
			// passes.
			ThreadUtil.sleep(100);
		}
		printer.close();
		log.info("Stop thread");
	}
		
	private void printObject(Object obj) throws IOException{
		log.info("Извлекли следующий чек из очереди. Отправили устройству");
		// Checks with masked attributes are printed with the print logger raised to WARN, so its
		// info messages are suppressed; the level is reset at the end of the method.
		if(obj instanceof Operation && !CommonUtils.isCanLog((Operation) obj)){
			log.info("Не логируем печать чека, имеются маскированные атрибуты");
			log.setLevel(Level.WARN);
		}
		if(obj instanceof GroupOperation){
			GroupOperation op = (GroupOperation) obj;
			//Chequed: полчаем дополнительную рекламную информацию
			printer.printGroup(op, getRenderData(op.getService(), op));
		} else if(obj instanceof Operation){
			Operation op = (Operation) obj;
			//Chequed: полчаем дополнительную рекламную информацию
			printer.print(op, getRenderData(op.getService(), op));
		} else if(obj instanceof CustomData){
			CustomData customData = (CustomData) obj;
			printer.print(customData, getRenderData(customData));
		} else if(obj instanceof MoneyCollection){
			MoneyCollection mc = (MoneyCollection) obj;
			printer.print(mc, getInkassRenderData(mc));
		} else if(obj instanceof ReportRequest){
			ReportRequest request = (ReportRequest) obj;
			ReportResultListener rrl;
			// Queued reports without a listener get a ReportResultAdapter, so reportRequest can
			// always make a callback.
			if(request.getListener() != null){
				rrl = request.getListener();
			} else {
				rrl = new ReportResultAdapter();
			}
			reportRequest(request, rrl);
		}else if(obj instanceof ReportByDate){
			ReportByDate rbd = (ReportByDate) obj;
			ReportResultListener rrl;
			if(rbd.getListener() != null){
				rrl = rbd.getListener();
			} else {
				rrl = new ReportResultAdapter();
			}
			reportRequest(rbd, rrl);
		} else if (obj instanceof LastReportsReqest){
			LastReportsReqest request = (LastReportsReqest) obj;
			ReportResultListener rrl;
			if(request.getListener() != null){
				rrl = request.getListener();
			} else {
				rrl = new ReportResultAdapter();
			}
			printLastZreports(request.getCount(), rrl);
		}else {
			log.error("Неизвестный тип объекта для печати");
		}
		log.setLevel(logLevel);
		log.info("Печать завершена");
	}
	
	
	/**
	 * Only Kkm and KkmOnline types are handled; other types get onUnsupport. The result goes to
	 * onResult, and is null if the operation matches no case. I/O errors go to onFailure.
	 */
	private void reportRequest(ReportRequest request, ReportResultListener rrl){
		if(printer.getType() == PrinterType.Kkm || printer.getType() == PrinterType.KkmOnline){
			try {
				Kkm kkm = (Kkm) printer;
				ReportResult result = null;
				switch (request.getKkmOperation()) {
				case FormReportX:
					result = kkm.formReportX();
					break;
				case FormReportZ:
					result = kkm.formReportZ();
					break;
				case CloseReportZToMem:
					result = kkm.closeReportZToMem();
					break;
				case FormReportZMem:
					// A memory Z-report on an online register is served by reprinting the single
					// last Z-report.
					if(getPrinterType() == PrinterType.Kkm){
						result = kkm.formReportZMem();
					} else if(getPrinterType() == PrinterType.KkmOnline){
						ReportResultStub rrs = new ReportResultStub();
						printLastZreports(1, rrs);
						result = rrs.getResult();
					}
					break;
				}
				log.info("result="+result);
				rrl.onResult(result);
			} catch (IOException e) {
				rrl.onFailure(e);
			}
		} else{
			rrl.onUnsupport();
		}
	}

	private void reportRequest(ReportByDate reportByDate, ReportResultListener rrl){
		// Support here is decided by instanceof Kkm rather than by printer type.
		if(printer instanceof Kkm){
			try{
				Kkm kkm = (Kkm)printer;
				// The third argument passed is the opposite of isDetailed.
				rrl.onResult(kkm.formReportDateRange(reportByDate.getBegin(), reportByDate.getEnd(),
						!reportByDate.isDetailed(), reportByDate.getPassword()));
			} catch (IOException e){
				rrl.onFailure(e);
			}
		} else {
			rrl.onUnsupport();
		}
	}

	/**
	 * Returns the advertisement text for the locale's language when there is one, otherwise the
	 * default content, or null when the service has no advertisement.
	 */
	private String getAdvContent(int idService, Locale locale){
		String advMessage; 
		CheckAdv adv = AdvExtractor.extractCheckAdv(idService);
		log.info("Извлечено рекламное сообщение: "+adv);
		if(adv!=null){
			advMessage = null;
			if (locale != null)				
				{advMessage = adv.getLangs().get(locale.getLanguage());}
			if(advMessage == null){
				advMessage = adv.getContent();
			}
			return advMessage;
		}else
			return null;
	}
	
	/**
	 * Fills the operation itself as a side effect: bank and payment system are always overwritten,
	 * while dealer and point are set only when missing. The render name comes from the service,
	 * with the point options as a fallback. A ReferenceException leaves these fields unset, but
	 * the device fields below are still filled.
	 */
	private RenderData getRenderData(Service service, Operation operation ){
		RenderData data = new RenderData();
		data.setAdvertisement(getAdvContent(service.getId(),operation.getLocale()));
		try {			
			ReferenceManager rm = ReferenceManager.getInstance();
			operation.setBank(rm.getBank());
			operation.setPaymentSystem(rm.getPaymentSystem());
			if(operation.getDealer() == null){
				operation.setDealer(rm.getDealer());
			}
			if(operation.getPoint() == null){
				operation.setPoint(rm.getPoint());
			}
			if(service.getCheckRender() != null && !service.getCheckRender().isEmpty()){
				data.setRenderName(service.getCheckRender());
			}else{
				data.setRenderName(rm.getPointOptions().getCheckRender());
			}
			if (rm.getPointOptions() != null) {
				data.setUseFiscalDepartments(rm.getPointOptions().isUseFiscalDepartments());
				log.info("Бить комиссию по разным отделам: "+rm.getPointOptions().isUseFiscalDepartments());
			}
		} catch (ReferenceException e){}
		data.setDeviceClass(deviceType.getDeviceClass());
		data.setDeviceType(deviceType);
		data.setPrinterType(getPrinterType());
		data.setFiscalMode((printer instanceof Kkm));
		return data;
	}
	
	/**
	 * Unlike getRenderData, dealer and point are always overwritten, and the render name comes
	 * from the point options' getInkassRender.
	 */
	private RenderData getInkassRenderData(MoneyCollection mc){
		RenderData data = new RenderData();
		try {			
			ReferenceManager rm = ReferenceManager.getInstance();
			mc.setBank(rm.getBank());
			mc.setPaymentSystem(rm.getPaymentSystem());
			mc.setDealer(rm.getDealer());
			mc.setPoint(rm.getPoint());
			
			data.setRenderName(rm.getPointOptions().getInkassRender());
		} catch (ReferenceException e){}
		data.setDeviceClass(deviceType.getDeviceClass());
		data.setDeviceType(deviceType);
		data.setFiscalMode((printer instanceof Kkm));
		return data;
	}
	
	/**
	 * An explicit template wins over the service's check render; with neither, no render name is
	 * set. Without a service no advertisement is looked up, and with one, no locale is passed, so
	 * the default content is used.
	 */
	private RenderData getRenderData(CustomData customData){
		RenderData data = new RenderData();
		if(customData.getService() != null){
			data.setAdvertisement(getAdvContent(customData.getService().getId(),null));
		}
		try {
			ReferenceManager rm = ReferenceManager.getInstance();
			customData.setBank(rm.getBank());
			customData.setPaymentSystem(rm.getPaymentSystem());
			customData.setDealer(rm.getDealer());
			customData.setPoint(rm.getPoint());
			if(customData.getTemplate() != null){
				data.setRenderName(customData.getTemplate());
			} else if(customData.getService() != null){
				data.setRenderName(customData.getService().getCheckRender());
			}
		} catch (ReferenceException e) {
		}
		data.setDeviceClass(deviceType.getDeviceClass());
		data.setDeviceType(deviceType);
		data.setFiscalMode(printer instanceof Kkm);
		return data;
	}
	
	@Override
	public void addObserver(PrinterStatusObserver observer){
		if(observer != null){
			observers.add(observer);
		}
	}
	
	/**
	 * Called from the worker thread for every status change, reopen attempt, clock correction and
	 * error streak.
	 */
	private void notifyPrinterStatus(DeviceClass deviceClass, PrinterStatus status){
		for (PrinterStatusObserver observer : observers) {
			observer.update(deviceClass, status);
		}
	}

	@Override
	public int getFiscalServerStatus() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public PrinterStatus getLastStatus() {
		return lastStatus;
	}

	@Override
	public void printLastZreports(LastReportsReqest lastReports) {
		if(lastReports == null){
			throw new NullPointerException();
		}
		log.info("Необходима печать последних Z-отчетов: "+lastReports);
		queue.add(lastReports);
	}
	
	
	public void setMayCorrectTime(boolean mayCorrectTime) {
		this.mayCorrectTime = mayCorrectTime;
	}

	public boolean isMayCorrectTime() {
		return mayCorrectTime;
	}
	/**
	 * Defaults to false, so run() never corrects the clock until setMayCorrectTime(true) is
	 * called.
	 */
	private volatile boolean mayCorrectTime;

	/**
	 * Only printers typed KkmOnline are served. If such a printer is not a KkmOnline instance, a
	 * single memory Z-report is formed instead and number is ignored.
	 */
	private void printLastZreports(int number, ReportResultListener rrl) {
		if(printer.getType() == PrinterType.KkmOnline){
			if(printer instanceof KkmOnline){
				try {
					KkmOnline kkm = (KkmOnline) printer;
					ReportResult rr = kkm.printLastZreports(number);
					rrl.onResult(rr);
				} catch (IOException e) {
					rrl.onFailure(e);
				}
			} else {
				try {
					ReportResult rr = ((Kkm)printer).formReportZMem();
					rrl.onResult(rr);
				} catch (IOException e) {
					rrl.onFailure(e);
				}
			}
		} else {
			rrl.onUnsupport();
		}
	}
	
}
