/*
 * Reacts to a StackOut status by turning the collection strategy bitmask from point options into
 * step modes for the collector's HTML layout. Bit pairs 1/2, 4/8, 0x10/0x20 and 0x40/0x80 control
 * cash, coin, Z-report and main-menu steps. In each pair, the low bit enables the step and the
 * high bit asks for a prior request. For example, strategy 0x4D (bits 1, 4, 8, 0x40) gives Cash 1,
 * Coin 2, Report 0 and Menu 1. Other statuses are ignored. setContext and setConnector must be
 * called before a StackOut arrives.
 */
package ru.torteza.application.collection;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.html.connector.model.ConnectorCallback;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.CollectorPasswordCheck;

public final class StackOutListener implements ValidatorStatusListener {
	
	/**
	 * Blocks a second StackOut while one is still being handled; it is not synchronized.
	 */
	private boolean processing;
	private MoneyCollector cashHandler;
	private MoneyCollector coinHandler;
	private ConnectorCallback htmlConnector;
	private AppContext context;
	private Logger log = Logger.getLogger("maintenance");
	
	public StackOutListener(MoneyCollector cashHandler, MoneyCollector coinHandler) {
	}
	
	public final void update(final ValidatorStatus status) {
		if(status == ValidatorStatus.StackOut) {
			log.info("Произошло снятие кассеты");
			if(!processing) {
				processing = true;
	    		UserAction.getInstance().update();
	    		int strategy = 0;
	    		PointOptions po;
	    		// A ReferenceException or null options leaves strategy at 0, so every step except
	    		// the password check is skipped.
	    		try {
	    		    if ((po = ReferenceManager.getInstance().getPointOptions()) != null) {
	    		        strategy = po.getCollectionStrategy2();
                    }
	    		} catch (ReferenceException e) {
				}
				log.info("Strategy: " + ByteUtils.intToHexByte(strategy));
				
				log.info("Шаг проверки пароля инкассатора");
	    		// 1 when a collector password is configured, otherwise 0. No prior-request mode
	    		// exists for this step.
	    		int Password = 0;
                if (CollectorPasswordCheck.hasCollectorPassword()) {
                    log.info("Пароль инкассатора задан");
                    Password = 1;
                }
				
	    		// 0 - шаг пропускается, 1 - выполняется, 2 - выполняется после предварительного запроса
	    		
	    		log.info("Шаг инкасации купюроприемника");
	    		int Cash = 0;
	    		if((strategy & 1) > 0) {
                    log.info("Опция инкасации купюроприемника включена");
	    			if((strategy & 2) > 0) {
	        			log.info("Произвести предварительный запрос");
	        			Cash = 2;
	        		} else {
	        			Cash = 1;
	        		}
	    		}
	    		
	    		log.info("Шаг инкасации монетоприемника");
	    		int Coin = 0;
	    		// The coin step stays 0 whatever the bits say if no coin validator is registered.
	    		if(ValidatorRegistry.getInstance().getCoinValidator() != null) {// если монетоприемник подключен
		    		if((strategy & 4) > 0) {
                        log.info("Опция инкасации монетоприемника включена");
		    			if((strategy & 8) > 0) {
		        			log.info("Произвести предварительный запрос");
		        			Coin = 2;
		        		} else {
		        			Coin = 1;
		        		}
		    		}
	    		}
	    		
				log.info("Шаг печати z-отчета. Тип принтера: "
						+ context.getPrinterQueue().getPrinterType());
	    		int Report = 0;
	    		// The Z-report needs bit 0x10 and also a Kkm printer type; any other printer
	    		// forces Report to 0.
	    		if((strategy & 0x10) > 0
	    				&& context.getPrinterQueue().getPrinterType() == PrinterType.Kkm ) {
					// если есть фискальник и присутствует опция печати
	    			// z-отчета
					log.info("Опция печати z-отчета включена");
					if ((strategy & 0x20) > 0) {
						log.info("Произвести предварительный запрос");
						Report = 2;
					} else {
						Report = 1;
					}
				}
				
				log.info("Шаг перехода в главное меню");
				int Menu = 0;
				if((strategy & 0x40) > 0) {
                    log.info("Опция перехода в главное меню включена");
	    			if((strategy & 0x80) > 0) {
	        			log.info("Произвести предварительный запрос");
	        			Menu = 2;
	        		} else {
	        			Menu = 1;
	        		}
				}
                // All five modes go to the connector in one call, and the listener is free again
                // right after it returns.
                htmlConnector.showLayout(Password, Cash, Coin, Report, Menu);
				processing = false;
			} else {
				log.error("Обрабатывается предыдущая stack инкассация ");
			}
		}
	}
	
	public final void setContext(AppContext context) {
		this.context = context;
	}
	
	public final void setConnector(ConnectorCallback connector) {
		htmlConnector = connector;
	}

}
