/*
 * Drives the ICT004 bill validator from a polling loop in run(), which is meant to run on its own
 * thread. The constructor builds the API over the serial port and loads a per-currency bill table
 * that maps the device's bill codes to CashUnit values. run() opens the port, resets the device on
 * the first pass or after an I/O error, and then reads status bytes the device sends. When a bill
 * is reported, run() stacks it or returns it depending on cashStorage. enable() and disable() send
 * their commands under the same mutex that guards the stacking sequence in run(), so the two never
 * interleave on the port.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

public class Driver extends Validator{
	private final DeviceInfo info = new DeviceInfo(DeviceType.Ict004);
	private final Ict004Api api;	
	/**
	 * Maps the sub-status byte that follows a 0x81 report to a bill; it is filled once, during
	 * construction.
	 */
	private Map<Integer, CashUnit> billTable;
	
	public Driver(SerialPort conn, String currency) {
		super("cashin");
		info.setVendor("ICT");
		info.setModel("ICT004");
		info.setPort(conn.getName());
		this.api = new Ict004Api(conn);
		// An unsupported currency makes the constructor itself throw IllegalArgumentException.
		this.billTableLoad(currency);
	}	
	//Цифровые коды номиналов купюр берем с BillTable и прикручиваем индивидуально для каждой валюты.
	protected final void  billTableLoad(String currency) {
		BillTableResource resource = null;
		try {
			// The class name is built by appending the currency, e.g. "USD" gives
			// BillTableResource_USD; a missing class, a failed cast or a failed instantiation all
			// end in the catch below.
			resource = (BillTableResource) Class.forName("ru.torteza.hardware.device.cashin.validator.ict004.BillTableResource_"+currency).newInstance();			
			billTable = resource.getBillTable();		
		} catch(Exception ex) {
			throw new IllegalArgumentException("Driver "+getClass().getName()+" not support currency "+currency,ex);
		}
	}
		
	@Override
	public void enable(final Set<CashUnit> cashUnits, final Set<CashUnit> coinUnits) {
		try {
			log.debug("Try to enable validator");
			mutex.lock();
			try {
				api.enable();			
			} catch (IOException ex) {
				log.error("Ошибка при включении валидатора",ex);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();			
		}
		// The flag is set even when the command failed with IOException, since that error is only
		// logged.
		this.enable = true;
		mutex.unlock();
		log.debug("Validator enabled");
	}
	
	
	
	
	@Override
	public void disable() {
		try {
			log.debug("Try to disable validator");
			mutex.lock();
			try {
				api.disable();
			} catch (IOException ex) {
				log.error("Ошибка при выключении валидатора",ex);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		this.enable = false;
		mutex.unlock();
		log.debug("Validator disabled");
	}
	
	@Override
	public void run() {
		log.debug("Start");		
		// A null lastStatus means the device still needs initialising; the I/O error handler sets
		// it back to null.
		IctStatus lastStatus = null;
		IctStatus currStatus = null;
		
		notifyStatus(ValidatorStatus.Init);		
		notifyStatus(ValidatorStatus.Ok);
		
		try {			
			api.open();
			while(!Thread.currentThread().isInterrupted()) {
				try {
					//Инициализация.					
					if (lastStatus == null) {
						// Reset, acknowledge, then disable, so the validator stays off until
						// enable() is called.
						log.info("Инициализирую валидатор");
						//Сбрасываем
						api.reset();
						api.handleResponse();
						api.disable();										
						notifyStatus(ValidatorStatus.Ok);
					}
					Thread.sleep(100);
					// getStatus() returns null when no byte is waiting, so the 100 ms sleep above
					// paces the loop.
					currStatus = api.getStatus();					
					
					if (currStatus==null) {
						if (lastStatus == null) {
							// A placeholder status stops the initialisation from repeating on
							// every empty read.
							lastStatus = new IctStatus(0,0);
						}
						continue;
					}
					
					//Первым делом обрабатываем проблемы с укладкой купюры в кассу.
					log.debug("Current status = "+currStatus);
					
					// This switch runs for every status read, even a repeat, so each 0x80 and 0x81
					// report gets its reply; the switch further down runs only on a change.
					switch (currStatus.getStatus()) {
						case 0x80: { //Power on.
							log.debug("Power supply on");
							if (currStatus.getSubStatus() == 0x8f) {
								log.debug("Оповещаю купюроприемник готовностью ПО");
								//Обработка сообщения "Готов к инициализации"
								api.handleResponse();
								notifyStatus(ValidatorStatus.Init);
								break;
							} else {
								log.debug("Неверный субстатус у состояния 0x80");
								break;
							}
						}						
																
						case 0x81: { //Получили купюру.
							notifyEvent(Event.Insert);
							notifyStatus(ValidatorStatus.Ok);
							if (cashStorage != null) {
								// A bill code missing from the table gives null, so the bill is
								// returned instead of stacked.
								CashUnit bill = billTable.get(currStatus.getSubStatus());
								if (bill != null && cashStorage.cashPermit(bill)) {
									// The mutex is held across the stack command and the wait for
									// its result, so enable() and disable() cannot write to the
									// port in between.
									mutex.lock();
									try {
										log.info("Даю команду на укладку");
										api.stackCash();
										log.info("Ожидаю статус приема");
										// This blocks for up to 60 reads; 0x10 means accepted and
										// 0x11 means the acceptance failed.
										IctStatus res = api.getStackResult();
										log.info("Получен статус приема: "+res);
										if (res != null) {										
											switch(res.getStatus()) {
												case 0x10: {
													log.info("Купюра принята");
													// Only on 0x10 is the bill added to storage and
													// reported to listeners.
													cashStorage.addCash(bill);
													notifyCash(bill);												
													break;
												}
												case 0x11: {
													log.info("Ошибка при приеме купюры");												
													break;
												}
												default: {
													log.error("Ожидался другой статус. Получен "+res);
												}
											}
										} else {
											log.error("Не получен ответ за 60 сек");
										}
									} catch(IOException ex) {
										// The rethrow passes the error to the loop's I/O handler,
										// which reopens the port and forces a re-initialisation.
										throw ex;
									} finally {
										mutex.unlock();
									}
								} else {
									log.error("Stack cash is not permit");
									api.returnCash();
								}	
							} else {
								log.error("CashStorage is null, Stack cash is not permit");
								api.returnCash();
							}
							break;
						}
						default: {
							break;
						}
					}				
					
					// When consecutive statuses are equal, the notifications below are skipped, so
					// each state is reported once per change.
					if (currStatus.equals(lastStatus)) {
						continue;
					}
				
					switch (currStatus.getStatus()) {					
						case 0x20:{
							log.debug("Response motor failure");
							notifyStatus(ValidatorStatus.StackMotorError);
							break;
						}
						case 0x21:{
							log.debug("Response checkSum error");
							notifyStatus(ValidatorStatus.InitStackError);
							break;
						}
						case 0x22:{
							log.debug("Response bill jam");
							notifyStatus(ValidatorStatus.JammInHead);
							break;
						}
						case 0x23:{
							log.debug("Response bill remove");
							break;
						}
						case 0x24:{
							log.debug("Response stacker open");
							notifyStatus(ValidatorStatus.StackOut);
							log.debug("Response stacker init");
							notifyStatus(ValidatorStatus.Init);
							break;
						}
						case 0x25:{
							log.debug("Response sensor problem");
							notifyStatus(ValidatorStatus.OpticCanalError);
							break;
						}
						case 0x26:{
							log.debug("Communication failure, disable bill acceptor to inhibit status");
							break;
						}
						case 0x27:{
							log.debug("Response bill fish");
							break;
						}
						case 0x28:{
							log.debug("Response stacker problem");
							notifyStatus(ValidatorStatus.InitStackError);
							break;
						}
						case 0x29:{
							log.debug("Response bill reject");
							// A reject is reported as an insert followed by a reject, so the
							// statistics count the attempt.
							notifyEvent(Event.Insert);
							notifyEvent(Event.CommonReject);
							break;
						}
						case 0x2a:{
							log.debug("Response invalid command");
							break;
						}
						case 0x2e:{
							log.debug("Response reserved");
							break;
						}
						case 0x2f:{
							log.debug("Response when error status is exclusion");
							break;
						}
						case 0x5e:{
							break;
						}
						case 0x80:{ //Power on.
							break;
						}
						case 0x81:{ //Получили купюру.							
							break;
						}
						case 0x3e: {
							break;
						}
						default: {
							log.debug("Получено неизвестное состояние "+currStatus);
						}
					}										
					// The status is stored only after a change was handled, and it is the
					// comparison point for the next read.
					lastStatus = currStatus;
					
				} catch(IOException ex) {
					log.error(ex,ex);
					// Reopening the port and clearing lastStatus makes the next pass reset the
					// device.
					api.close();
					api.open();
					lastStatus = null;
				} catch (InterruptedException ex) {
					// Restoring the interrupt flag ends the while loop.
					Thread.currentThread().interrupt();
				}
			}
			
		} catch (IOException ex) {
			log.error(ex,ex);
			//TODO Оповестить об ошибке
		} finally {		
			// The port is closed however the loop ends.
			api.close();			
		}	
		log.debug("Stop");
	}
	
	
	
	@Override
	public String toString() {
		return "ICT004";
	}

	@Override
	public DeviceInfo getInfo() {
		return info;
	}	
}
