/*
 * Controls cash intake through acceptor devices. Each device added through addAcceptor gets the
 * inner PermitHandler as its storage: it asks the handler whether a bill, coin or sum may be
 * taken, then reports accepted money back through addCash or addCbc. enable stores the limits and
 * allowed units, picks the Keeper that collects the money, and starts each acceptor not marked
 * deactivated. disable stops the acceptors, waits out the longest device delay, and returns the
 * filled Keeper while putting an empty one in its place. Each addition is reported to the
 * KeeperListener and then to FraudController, which alerts ValueListeners; ValidatorStatusWatcher
 * counts mechanical errors and deactivates a validator after repeated connection errors.
 */
package ru.torteza.cash.control;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.callback.ValueListener;
import ru.torteza.cash.device.CashDevice;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;

/**
 * Управляет принятием средств через устройства приема денег.
 * <p>
 * Принимает решения о возможности приема купюр, контролирует сумму.
 * Полученные суммы в виде купюр добавляет на хранитель.
 * Управляет купюроприемниками.
 * 
 * 
 */
final public class CashDeviceManager extends CashManager {
	
	/**
	 * Интерфейс для прослушки события обнаружения неизвестной купюры
	 */
	public static interface UnlistedUnitListener {
        /**
         * Вызывается когда обнаружена купюра, которой нет в списке своих, т.е. левые купюры
         */
        void onUnlistedUnit();
    }	
	
	
	/**
	 * Set up in the constructor as the dedicated "cashin-observer" log.
	 */
	private Logger logger;
	/**
	 * One handler shared by all acceptors as their cash storage, so every device's request is
	 * checked against the same keeper and limits.
	 */
	private PermitHandler permitHandler;
	/**
	 * A set, so adding the same device twice has no effect.
	 */
	private Set<CashDevice> acceptors;
	private Keeper keeper;

	// Суммы, управляющие приемом купюр
	private Sum firstMinNominal;
	/**
	 * Upper limit for the keeper total. A null or empty value switches off the max check in the
	 * permit methods.
	 */
	private Sum maxSum;

	// Система Cash Unit
	private Set<CashUnit> cashUnits;
	private Set<CashUnit> coinUnits;

	/**
	 * Cleared by disable under lock; while it is null, notifyKeeperChanged reports each addition
	 * as a lost bill.
	 */
	private KeeperListener observer;
	/**
	 * The ValueListener that enable registered with the fraud controller, kept so that disable can
	 * remove it.
	 */
	private ValueListener listener;
    
	// Статус управляющего экземпляра
	private boolean enabled;	

	/**
	 * Written by status watcher callbacks and read in enable, disable and addCash, hence the
	 * synchronized map. TRUE means the device is skipped; a missing entry counts as active.
	 */
	private Map<CashDevice, Boolean> deactivatedDevices;
	/**
	 * Accepted units with a non-negative id are booked here: type 3 into cashBox, any other type
	 * into coinBox.
	 */
	private CashBox cashBox, coinBox;
	
	private int pendingStops;

	/**
	 * Guards observer and the keeper swap, shared by notifyKeeperChanged and disable.
	 */
	private final Object lock = new Object();
	
	// Число механических ошибок купюроприемников
	private int rejectedCount;

	/**
	 * While true, cashPermit refuses every unit.
	 */
	private boolean notTakeBills;

	// Отслеживать некорректное обнаружение купюр 
	private FraudController fraudController;

	/**
	 * May be null; it is only called when set.
	 */
	private UnlistedUnitListener unlistedListener;

	
	@SuppressWarnings("synthetic-access")
	public CashDeviceManager(CashBox cashBox, CashBox coinBox, UnlistedUnitListener listener) {	
		// Both boxes are checked before any field is set, so a null box throws
		// NullPointerException and leaves nothing half built; the listener may be null.
		if(cashBox == null){
			throw new NullPointerException("CashBox");
		}
		
		if(coinBox == null){
			throw new NullPointerException("CoinBox");
		}
		
		this.cashBox = cashBox;
		this.coinBox = coinBox;
		this.unlistedListener = listener;	
		
		this.acceptors = new HashSet<>();
		this.permitHandler = new PermitHandler();

		// A missing key means the device has never been marked, which enable and disable treat as
		// active.
		deactivatedDevices = Collections.synchronizedMap(new HashMap<CashDevice, Boolean>());

		logger = Logger.getLogger("cashin-observer");
		// With additivity off, this logger's lines go only to its own appenders and not to those
		// of parent loggers.
		logger.setAdditivity(false);
		// Created here because addAcceptor registers this same controller as the statistics
		// observer of every validator.
		fraudController = new FraudController();
	}

	@Override
	public final void addAcceptor(CashDeviceBase acceptor) {
		if (acceptor == null) {
			return;
		}
		
		boolean result;
		
		// Only a device the set did not hold yet is wired up; a repeat add does not attach a
		// second watcher or observer.
		if (result = acceptors.add(acceptor)) {
			acceptor.setCashStorage(permitHandler);

			// Only validators get a status watcher and the fraud statistics hook; other devices
			// only get the permit handler.
			if (acceptor instanceof BaseCashValidator) {
				BaseCashValidator val;
				
				(val = (BaseCashValidator) acceptor)
						.addStatusObserver(new ValidatorStatusWatcher(val));
				val.addStatisticsObserver(fraudController);
			}
		}
	}

	@Override
	public final synchronized void enable(Keeper parent, Sum max,
			Set<CashUnit> cashUnits, Set<CashUnit> coinUnits,
			KeeperListener observer, int deviceMask, Integer fraudRejectKol,
			Integer fraudMinNominalNote, Integer fraudTimeout, Boolean fraudNoNeedMin, ValueListener listener, boolean notTakeBills, Sum firstMinNominal) {
		
		// The permit checks read these fields directly, so they are replaced before enabled is set
		// at the end of this method.
		this.maxSum = max;
		this.cashUnits = cashUnits;
		this.coinUnits = coinUnits;
		this.observer = observer;
		this.notTakeBills = notTakeBills;
		this.firstMinNominal = firstMinNominal;
		
		UserAction.getInstance().update();
		logger.info("-------------------------------------------------------------------");
		logger.info("Enable cash devices with max sum=" + maxSum);
		logger.info("Allowed cash units: " + cashUnits);
		logger.info("Allowed coin units: " + coinUnits);

		
		
		// зарезервированный хранитель
		if (parent == null) {
			// With no parent a fresh empty Keeper is used. With a parent, the money it already
			// holds counts against max below and in every permit check.
			keeper = new Keeper();
		} else {
			keeper = parent;
		}
		
		 // The listener is kept and added only when the fraud controller reports itself enabled.
		 // With a null reject count or minimum nominal and the controller off, it is neither kept
		 // nor added.
		 if (this.fraudController.enable(fraudRejectKol, fraudMinNominalNote, fraudTimeout, fraudNoNeedMin)) {
	            this.listener = listener;
	            addListener(listener);
	        }
		 
		// Reports the starting keeper with an empty sum, so the observer sees the initial state
		// before any device starts.
		notifyKeeperChanged(keeper, new Sum());

		enabled = true;

		// Any positive mask starts all active acceptors; zero or a negative mask starts none,
		// although permits can still pass because enabled is already true.
		if(deviceMask > 0) {
			// Включение устройств:
			Sum maxSum;
			
			// Each device gets the remaining room, not the full max: max 1000 with 300 already in
			// a parent keeper gives 700, and a null max gives null.
			maxSum = max == null ? null : max.sub(keeper.getSum());
	
			for (CashDevice device : acceptors) {
				// Devices that a status watcher has marked TRUE are skipped here and in disable.
				if (Boolean.TRUE.equals(deactivatedDevices.get(device))) {
					logger.info("Device " + device + " is deactivated. Skip");
					continue;
				}
				logger.info("Enable " + device);
				device.enable(cashUnits, coinUnits);
	
				device.processSum(maxSum);
			}
		}
	}

    @Override
    public final void enable(Keeper parent, Sum max, Set<CashUnit> cashUnits, Set<CashUnit> coinUnits, KeeperListener observer, int deviceMask, boolean notTakeBills) {
        // Short form that passes null for every fraud setting, for the value listener and for the
        // first-unit minimum.
        enable(parent, max, cashUnits, coinUnits, observer, deviceMask, null, null, null, null, null, notTakeBills, null);
    }
    
    
	@Override
	public final Keeper disable() {
		int extraTimeout;
		Keeper result;
		
		logger.info("Disable the devices");

		// Starts at 0, so if no device reports a positive value there is no wait.
		extraTimeout = 0;

		// Блокировка объекта для метода enable()
		synchronized (this) {
			// Clearing enabled first makes the permit handler refuse new units while the devices
			// are being stopped.
			enabled = false;
			

			// The reject count and fraud state of this session are reset, and the listener added
			// by enable is removed so the next session starts clean.
			rejectedCount = 0;
			fraudController.disable();
			
            ValueListener listener = this.listener;
			
			if(listener != null) {				
                fraudController.removeListener(listener); 				
			}
			
            this.listener = null;
			

			for (CashDevice device : acceptors) {
				int dt;
				CashDevice acceptor;

				// The largest getState() value among all acceptors, deactivated ones included,
				// becomes the wait in milliseconds after the loop.
				if ((dt = (acceptor = device).getState()) > extraTimeout) {
					extraTimeout = dt;
				}
				if (Boolean.TRUE.equals(deactivatedDevices.get(acceptor))) {
					logger.info("Device " + acceptor + " is deactivated. Skip");
					continue;
				}
				logger.info("Disable " + acceptor);
				acceptor.disable();
				logger.info("Ready");
			}
		}

		logger.info("Devices are disabled, extra timeout: " + extraTimeout);

		// During this wait the observer is still set, so units that devices report now are added
		// to the keeper and reported as usual.
		if (extraTimeout > 0) {
			try {
				Thread.sleep(extraTimeout);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag; disable then goes on without finishing the wait.
				Thread.currentThread().interrupt();
			}
		}

		logger.info("Remove observer"); 
		
		// Under the same lock as notifyKeeperChanged, the observer is cleared and the keeper
		// swapped. Later additions go to the new empty keeper and are reported as lost.
		synchronized (lock) {
			observer = null;

			// ------------------------------------------------------------------------------------
			// получение хранителя, очистка текущего
			// ------------------------------------------------------------------------------------
			result = keeper;
			keeper = new Keeper();
		}
		
		// Holds everything added since enable, plus anything a parent keeper already held.
		return result;
	}

	@Override
	public final Keeper getKeeper() {
		return keeper;
	}

	@Override
	public final void setNotTakeBills(boolean notTakeBills) {
		// Can be switched mid-session, because cashPermit reads it on every unit.
		this.notTakeBills = notTakeBills;
	}

	@Override
	public final void addListener(ValueListener listener) {
		// A null listener is ignored here and in removeListener.
		if (listener != null) {
			fraudController.addListener(listener);
		}
	}

	@Override
	public final void removeListener(ValueListener listener) {
		if (listener != null) {
			fraudController.removeListener(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see 
	 * ru.torteza.cash.control.CashManager#updateFirmware(java.io.File, java.lang.String, ru.torteza.cash.callback.MessageListener)
	 */
	@Override
	public final void updateFirmware(File updateFolder, String model,
			MessageListener listener) {
		
		// Sent to every acceptor, deactivated ones included, whether or not intake is enabled.
		for (CashDevice device : acceptors) {
			logger.info("Send command for update firmware to " + device);
			device.updateFirmware(updateFolder, model, listener);
		}
	}

	// ----------------------------------------------------------------------------------------
	// сообщает наблюдателю об изменении хранителя; без наблюдателя сумма считается потерянной
	// ----------------------------------------------------------------------------------------
	final protected void notifyKeeperChanged(Keeper keeper, Sum sum) {
		logger.info("New keeper state: "+keeper);
		
		// Same lock as the swap in disable, so the observer seen here is either the current
		// session's observer or null.
		synchronized (lock) {			
			if(observer != null) {
				observer.update(keeper, sum);
				// The fraud controller is told only when an observer exists, and only after it.
				fraudController.update(keeper, sum);	
			} else {
				ProblemNotifier.notifyProblem("Lost bill: " + sum);
			}
		}
	}	
	
	/**
	 * Обработчик, поступающий от устройств приема запрос на оформление
	 * денежного поступления
	 * 
	 */
	final class PermitHandler implements CashPermitter {
		
		private CashDeviceManager manager;
		
		@SuppressWarnings("synthetic-access")
		private PermitHandler() {
			manager = CashDeviceManager.this;
		}

		/**
		 * The methods synchronize on the handler, so requests from different devices are checked
		 * and added one at a time. The checks run in order and the first failing one refuses the
		 * unit.
		 */
		@Override
		public final synchronized boolean cashPermit(CashUnit cashUnit) {
			UserAction.getInstance().update();
			
			// Обработка условий
			manager.logger.info("Cash permit: " + cashUnit);
			
			if (cashUnit == null) {
				manager.logger.error("Reject: cashUnit is null");
				return false;
			}
			
			if (!manager.enabled) {
				manager.logger.info("Reject: cash manager is disabled");
				return false;
			}
			
			// Under notTakeBills a bill also makes the observer report that no more money is
			// needed; a coin is refused without that call.
			if(manager.notTakeBills) {
				manager.logger.info("Reject: The total amount more than need to pay"+manager.maxSum);
				// 3 - купюра
				if(cashUnit.getType() == 3)
					manager.observer.notifyNoMoreNeed();
				return false;
			}
			
			// A null cashUnits lets any bill pass this check; only a non-null list filters bills.
			if (cashUnit.getType() == 3
					&& manager.cashUnits != null
					&& !manager.cashUnits.contains(cashUnit)) {
				manager.logger.info("Reject: cash unit not found in cash list");
                if (unlistedListener != null) {
                    unlistedListener.onUnlistedUnit();
                }
				return false;
			}
			
			// Applies only while the keeper is empty, so only to the first unit of any type: with
			// firstMinNominal 100 a first 50 is refused, but a 50 after a 100 passes.
			if (manager.firstMinNominal != null 
					&& manager.keeper.getSum().isEmpty()
					&& cashUnit.getNominal().compareTo(manager.firstMinNominal) < 0) {
				
				manager.logger.info("Reject: "+cashUnit+" - first bill is less than the authorized nominal "+ manager.firstMinNominal);
				return false;
			}

			// 4 - монета
			if (cashUnit.getType() == 4
					&& manager.coinUnits != null
					&& !manager.coinUnits.contains(cashUnit)) {
				// A null coinUnits lets any coin pass. This check comes after the first-unit
				// minimum, so a too-small first coin is refused by that rule.
				manager.logger.info("Reject: cash unit not found in coin list");
				return false;
			}
						

			// Превышение максимальной суммы
			if(manager.maxSum != null
					&& !manager.maxSum.isEmpty()
					&& manager.maxSum.compareTo(manager.keeper.getSum()
							.add(cashUnit.getNominal())) < 0) {
				// Refused only when total plus nominal goes above a non-empty max; reaching it
				// exactly is allowed: with max 500 and total 400, a 100 passes and a 200 is
				// refused.
				manager.logger.info("Reject: The total amount exceeds the maximum allowable, max="+manager.maxSum);
				return false;
			}
			
			manager.logger.info("Permit");
			
			return true;
		}

		/**
		 * Applies the same max rule to a whole sum, skipping the list and first-unit checks: total
		 * plus sum may equal max but not exceed it.
		 */
		@Override
		public final synchronized boolean sumPermit(Sum sum) {
			UserAction.getInstance().update();

			// Обработка условий
			if (sum == null) {
				return false;
			}
			
			if (!manager.enabled) {
				return false;
			}
			
			// Превышение максимальной суммы
			if(manager.maxSum != null
					&& !manager.maxSum.isEmpty()
					&& manager.keeper
					.getSum().add(sum)
					.compareTo(manager.maxSum) > 0) {
				return false;
			}
			
			return true;
		}

		@Override
		public final synchronized void addCbc(CashBackCard cbc) {
			// The card's nominal is added to the keeper and reported, but no box is updated and
			// the devices are not sent a new allowed sum.
			UserAction.getInstance().update();
			manager.keeper.addCashBackCard(cbc);
			manager.notifyKeeperChanged(manager.keeper, cbc.getNominal());
		}

		@Override
		public final synchronized void addCash(CashUnit moneyUnit) {
			manager.logger.info("Add " + moneyUnit);
			UserAction.getInstance().update();
			manager.keeper.addCash(moneyUnit);
			// The keeper always gets the unit; only a non-negative id also books it into a box.
			if(moneyUnit.getId() >= 0) {
				if(moneyUnit.getType() == 3) {
					manager.cashBox.addCash(moneyUnit);
				} else {
					manager.coinBox.addCash(moneyUnit);
				}
			}
			manager.notifyKeeperChanged(manager.keeper, moneyUnit.getNominal());

			// After each addition every active device gets the new remaining room: max 1000 and
			// total 600 gives 400.
			for (CashDevice device : manager.acceptors) {
				if (Boolean.TRUE.equals(manager.deactivatedDevices.get(device))) {
					continue;
				}
				
				device.processSum(getAllowedSum());
			}
		}

		@Override
		public final Sum getCurrentSum() {
			return manager.keeper.getSum();
		}
		
		@Override
		public final Sum getMaximumSum() {
			return manager.maxSum;
		}
		
		@Override
		public final Sum getAllowedSum() {
			// No max gives 0 here, whereas enable sends null to the devices in that case.
			if(manager.maxSum == null) {
				return new Sum(0);
			} else {
				return manager.maxSum.sub(manager.keeper.getSum());
			}
		}
	}

	/**
	 * Обработчик, следящий за приходом ошибок от устройств
	 * 
	 */
	final class ValidatorStatusWatcher implements ValidatorStatusListener {
		
		private CashDevice device;		
		private int errorCount;
		private boolean deactivated;
		private CashDeviceManager manager;

		@SuppressWarnings("synthetic-access")
		public ValidatorStatusWatcher(CashDevice device) {
			this.manager = CashDeviceManager.this;
			this.errorCount = 0; 
			this.deactivated = false;
			this.device = device;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see 
		 * ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener
		 * #update(ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus)
		 */
		@Override
		public final void update(ValidatorStatus status) {							

			// Кол-во не принятых купюр считается по механическим ошибкам: 
			// JamHead, JamInStack и т.п.
			
            if (isMechanicalError(status)) {
                // Counted for the whole manager, not per device, until disable resets it.
                manager.rejectedCount++;
            }
			
			// More than 10 connection errors in a row (the 11th) mark the device deactivated and
			// restart the count. Later rounds of 11 on an already deactivated device return
			// without logging again.
			if (ValidatorStatus.ConnectionError.equals(status)) {
				
				
				errorCount++;
				if (errorCount > 10) {
					errorCount = 0;
					if (deactivated) {
						return;
					}

					deactivated = true;
					manager.logger.info("Device " + device
							+ " deactivate because i/o error was detected");
					
					manager.deactivatedDevices.put(device, Boolean.TRUE);
				}
			} else {
				// Any other status, mechanical errors included, clears the count and marks the
				// device active again, so enable, disable and addCash use it again.
				if (deactivated) {
					manager.logger.info("Device " + device + " activate");
				}
				errorCount = 0;
				deactivated = false;
				manager.deactivatedDevices.put(device, Boolean.FALSE);
			}
		}
		
		private static boolean isMechanicalError(ValidatorStatus status) {
		    return (ValidatorStatus.AlignMotorError.equals(status)
		            || ValidatorStatus.CapacitanceCanalError.equals(status)
		            || ValidatorStatus.JammInHead.equals(status)
		            || ValidatorStatus.JammInStack.equals(status)
		            || ValidatorStatus.MagneticCanalError.equals(status)
		            || ValidatorStatus.OpticCanalError.equals(status)
		            || ValidatorStatus.StackMotorError.equals(status)
		            || ValidatorStatus.TransportMotorError.equals(status));
		}	
		
	}
	
	
    /**
     * Watches validator statistics and keeper changes. It alerts each ValueListener with the
     * timeout when rejects reach the threshold while a large enough unit is held, or when money
     * arrives soon after an Insert event.
     */
    public final class FraudController implements KeeperListener, StatisticsListener {

        private boolean enabled;
        private Integer rejectThreshold;
        private Integer minNominal;
        private Integer timeout;
        private Boolean noMinRequired;
        /**
         * Non-Insert events since the controller was enabled; only disable resets it.
         */
        private int rejectCount;
        
        private Set<ValueListener> listeners;
        /**
         * Every add, remove and iteration holds this lock, so an alert never iterates while the
         * set is changing.
         */
        private Object listenersLock;
        /**
         * Time of the latest Insert event in milliseconds; 0 until one arrives.
         */
        private long lastInsertTime;
        private CashDeviceManager manager;
        
        @SuppressWarnings("synthetic-access")
        public FraudController() {
        	this.manager = CashDeviceManager.this;
            listenersLock = new Object();
            listeners = Collections.synchronizedSet(new HashSet<ValueListener>());
        }
        
        public final void addListener(ValueListener listener){
            synchronized(listenersLock){
                listeners.add(listener);
            }
        } 
        
        public final void removeListener(ValueListener listener){
            synchronized(listenersLock){
                listeners.remove(listener);
            }
        }
        
        public final boolean enable(Integer fraudRejectKol, Integer fraudMinNominalNote, Integer fraudTimeout,
                final Boolean noNeedMin) {
            
            // Switches on only when both the reject threshold and the minimum nominal are given.
            // Otherwise the settings and the flag stay as they were, and the return value shows
            // that flag.
            if (fraudRejectKol != null && fraudMinNominalNote != null) {
            	manager.logger.info("Enable FraudController");
                this.enabled = true;
                this.rejectThreshold = fraudRejectKol;
                this.minNominal = fraudMinNominalNote;
                this.timeout = fraudTimeout;
                this.noMinRequired = noNeedMin;
            }

            return this.enabled;
        } 
        
        public final void disable(){
            // The count is reset only when the controller was on.
            if(this.enabled){
            	manager.logger.info("Disable FraudController");
                this.enabled = false;
                this.rejectCount = 0;
            }
        }
        
        @Override
        public final void notify(Event event) {
            if (this.enabled) {
                // Every event other than Insert counts as a reject. Once the count reaches the
                // threshold, each further reject alerts again while hasUnitAtLeast holds: with
                // threshold 3, the 3rd, 4th and later rejects all alert.
                if (event != Event.Insert){
                    rejectCount++;
                    if (enabled && rejectCount >= rejectThreshold && hasUnitAtLeast(minNominal)) {
                        manager.logger.error("Превышено число непринятых купюр и присутствует купюра >= мин.номинала. Число не"
                                + "принятых купюр: " + rejectCount + ", мин. номинал:" + minNominal);
                        synchronized(listenersLock){
                            for(ValueListener item : listeners){
                                ValueListener listener;
                                
                                if((listener = item) != null){
                                    listener.onValue(timeout);
                                }
                            }
                        }
                    }
                } else {
                    lastInsertTime = System.currentTimeMillis();
                }
            }
        }
        
        @Override
        public final void update(Keeper keeper, Sum sum) {
            long timeDiff;
            
            // Runs after each keeper change that notifyKeeperChanged passes on. Once the threshold
            // is reached, every later addition alerts again.
            if ((this.rejectThreshold != null) && (this.minNominal != null) && enabled && 
                    rejectCount >= rejectThreshold && hasUnitAtLeast(minNominal)) {
                manager.logger.error("Превышено число непринятых купюр и присутствует купюра >= мин.номинала. Число не"
                        + "принятых купюр: " + rejectCount + ", мин. номинал:" + minNominal);
                synchronized(listenersLock){
                    for(ValueListener item : listeners){
                        ValueListener listener;
                        
                        if((listener = item) != null){
                            listener.onValue(timeout);
                        }
                    }
                }
            }
            
            // A keeper change less than 1500 ms after the latest Insert also alerts: Insert at t
            // and an addition at t+800 alerts, at t+2000 it does not. Before any Insert the time
            // is 0, so the difference is far outside the window.
            timeDiff = System.currentTimeMillis() - lastInsertTime; 
            
            if((enabled) && (timeDiff > 0) && (timeDiff < 1500)) {
            	manager.logger.info("Emulator cheat detected");
            	synchronized(listenersLock){
                    for(ValueListener item : listeners){
                        ValueListener listener;
                        
                        if((listener = item) != null){
                            listener.onValue(timeout);
                        }
                    }
                }
            }            
        }

        private boolean hasUnitAtLeast(final Integer minnominal) {
            
            // TRUE skips the check. Otherwise the result is true if any unit held has a nominal at
            // least minnominal: min 500 with a 1000 and a 100 held gives true.
            if (Boolean.TRUE.equals(this.noMinRequired)) {
                return true;
            }
            
            if ((manager.keeper.getCashUnits() == null) || (manager.keeper.getCashUnits().isEmpty())
                    || (minnominal == null)) {
                return false;
            }
            for(Map.Entry<CashUnit, Integer> cu: manager.keeper.getCashUnits().entrySet()) {
                if (new Sum(minnominal.intValue()).compareTo(cu.getKey().getNominal()) <= 0) {
                    return true;
                }
            }            
            return false;
        }

		@Override
		public final void notifyNoMoreNeed() {
			// действий не требуется
			
		}

	}

	/**
	 * Mechanical errors reported by all status watchers since the last disable.
	 */
	@Override
	public final int getRejectedCount() {		
		return this.rejectedCount;
	}

}
