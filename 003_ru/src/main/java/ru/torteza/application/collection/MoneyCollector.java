/*
 * Runs a money collection on a cash box and publishes the result. The box's keeper is taken, its
 * sums are stored in ServiceZReportStorage, a collection number is drawn from a sequence, and a
 * MoneyCollection goes to both the printer queue and the client interface. Each public entry point
 * checks and sets the synchronized inProgress flag, so only one collection runs at a time;
 * performCollection clears it in a finally block. requestFlowDownCollection does the same for the
 * optional flow-down box but skips the Z-report storage. setContext must be called first, because
 * every path uses context.
 */
package ru.torteza.application.collection;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.CalibrationFlow;

public class MoneyCollector {
    /**
     * Never null: both constructors go through the one-argument constructor, which rejects a null
     * box.
     */
    private CashBox cashBox;
    private AppContext context;
    /**
     * Busy flag for all collection paths, read and written only under this object's lock.
     */
    private boolean inProgress;
    /**
     * User of the latest request; collectFromCashBox passes it into the MoneyCollection.
     */
    private ServerUser currentUser;
    private Logger log;
    private static final String SEQUENCE_PROPERTY_KEY = "MoneyCollection.sequence.id";
    private CashBox flowDownBox; /*Ящик слитых монет, может отсутствовать*/
    
    public MoneyCollector(CashBox box) {
        if (box == null) {
            throw new IllegalArgumentException("Нуждаюсь в CashBox");
        }
        cashBox = box;
        log = Logger.getLogger("maintenance");
    }
    
    public MoneyCollector(CashBox box, CashBox flowDownBox) {
        this(box);
        this.flowDownBox = flowDownBox;
    }
    
    public final CashBox getCashBox() {
        return cashBox;
    }
    
    public final void setContext(AppContext context) {
        this.context = context;
    }
    
    /**
     * A collection triggered by the device itself, with no user and no cash unit.
     */
    public final synchronized void collectFromHardware() {
        if (!inProgress) {
            inProgress = true;
        } else {
            log.error("Обрабатывается предыдущая инкассация");
            return;
        }
        performCollection(MoneyCollectionInitiator.CashInHardware, null, null); 
    }
    
    public final synchronized void startCollection(MoneyCollectionInitiator initiator, ServerUser user) {
    	if (!inProgress) {
            inProgress = true;
        } else {
            log.error("Обрабатывается предыдущая инкассация");
            return;
        }
        performCollection(initiator, user, null);
    }
    
    public final synchronized void collectPerson(final ServerUser user) {
        collectWithCalibration(user, null);
    }
    
    /**
     * Sets inProgress before the optional calibration step, so the flag stays set until the dialog
     * callback runs performCollection and clears it. A null cu is passed straight on to
     * CashBox.takeCash.
     */
    public final synchronized void collectWithCalibration(final ServerUser user, final CashUnit cu) {
    	if (!inProgress) {
	    	UserAction.getInstance().update();
	    	inProgress = true;
	    	boolean checkColibration = false;
	    	PointOptions po;
	    	// A ReferenceException or missing point options leaves checkColibration false, and the
	    	// collection then runs at once without calibration.
	    	try {
	    	    if ((po = ReferenceManager.getInstance()
	    	            .getPointOptions()) != null) {
	    	        int strategy = po.getCollectionStrategy2();
                    checkColibration = po.isCheckTouchScreen();
                }
            } catch (ReferenceException e) {
	        }
	    	
	    	if(!checkColibration) {
	            performCollection(MoneyCollectionInitiator.CashInPerson, user, cu);
	            return;
	       }
	    	
			log.info("Шаг проверки калибровки");
	    	// The collection continues only inside this callback, which calls the synchronized
	    	// performCollection on this object.
	    	CalibrationFlow.showCalibrationDialog(context, user, 
				new Runnable() {
					public final void run() {
						performCollection(MoneyCollectionInitiator.CashInPerson, user, cu);
					}
				});
		} else {
			log.error("Обрабатывается предыдущая инкассация");
		}
    }
    
    public final synchronized void requestFlowDownCollection(ServerUser user) {
        // Points without a flow-down box silently ignore the request and do not set the busy flag.
        if (flowDownBox == null) {
            return;
        }
        if (inProgress) {
			log.error("Обрабатывается предыдущая инкассация");
            return;
        }
    	UserAction.getInstance().update();
    	inProgress = true;
    	try {
    	currentUser = user;
    	log.info("Запрос на инкассацию cлитых монет, инициатор: " +
                MoneyCollectionInitiator.CashInPerson);
        log.info("Инкассируем " + flowDownBox + " " + flowDownBox.getKeeper());
        context.getClientInterface().enqueueEvent(new Event(EventType.MoneyCollection, MoneyCollectionInitiator.CashInPerson +","+ flowDownBox.getDeviceClass()));
		Keeper keeper;
		// A null keeper means nothing was taken, so no number is drawn and nothing is enqueued;
		// the event above has already been sent.
		if ((keeper = flowDownBox.takeKeeper()) != null) {
			// Stays 0 if the sequence lookup or nextValue throws.
			int id = 0;
            try {
                Sequence sequence = SequenceManager.getInstance().getSequence("collection-id");
                /*Получение общей нумерации инкассаций*/
                id = sequence.nextValue();
            } catch (Exception ex) {
            	log.error("Ошибка при получении номера инкассации: ", ex);
            }
            MoneyCollection mc = new MoneyCollection(id, keeper, flowDownBox
                    .getDeviceClass(), keeper.getCreated(), user);
			context.getPrinterQueue().enqueueMoneyCollection(mc);
            context.getClientInterface().enqueueMoneyCollection(mc);
		}
    	} finally {
    	    inProgress = false;
    	}
    	log.info("Проинкассировано");
    }
    
    /**
     * Shared tail of the cash-box paths: callers have already set inProgress, and this method
     * always resets it.
     */
    private synchronized void performCollection(final MoneyCollectionInitiator initiator, final ServerUser user, CashUnit cu) {
    	UserAction.getInstance().update();
    	this.currentUser = user;
    	log.info("Запрос на инкассацию, инициатор: " + initiator);
    	try {
    	    collectFromCashBox(initiator, cu);
    	} finally {
    	    inProgress = false;
    	}
    	log.info("Проинкассировано");
    }
    
    private void collectFromCashBox(final MoneyCollectionInitiator initiator, final CashUnit cu) {
    	log.info("Инкассируем " + cashBox);
        // The event is sent before the box is emptied, so the client is notified even when
        // takeCash returns null.
        context.getClientInterface().enqueueEvent(new Event(EventType.MoneyCollection, initiator +","+ cashBox.getDeviceClass()));
        Keeper keeper;
        if ((keeper = cashBox.takeCash(cu)) != null) {
			try {
			    // Hardware and person collections put the keeper in the first slot of
			    // setCurrentMCSum; every other initiator puts it in the second. Any failure here
			    // is only logged, so numbering and enqueueing still go ahead.
			    if (initiator == MoneyCollectionInitiator.CashInHardware || 
			            initiator == MoneyCollectionInitiator.CashInPerson) {
			        ServiceZReportStorage.getInstance().setCurrentMCSum(keeper, null);
                } else {
                    ServiceZReportStorage.getInstance().setCurrentMCSum(null, keeper);
                }
                ServiceZReportStorage.getInstance().clearAllSnapshots();
			} catch (Exception ex) {
				log.error(ex, ex);
			}
			
			int id = 0;
		    String sqName = AppDefaults.getInstance().getProperty(
					SEQUENCE_PROPERTY_KEY, null);

			// The AppDefaults property chooses the numbering. For "fiscalkz", the number is read
			// with getValue, not nextValue, and incremented: a current value of 41 gives
			// collection 42. Any other value, or no value, uses the shared collection-id sequence.
			if ("fiscalkz".equals(sqName)) {
                try {
                    Sequence sequence = SequenceManager.getInstance().getSequence("fiscalkz-operation-id");
                    /*Номер инкассации на единицу больше текущего номера
                     *фискальной операции*/
                    id = sequence.getValue() + 1;
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
    		} else {
                try {
                    Sequence sequence = SequenceManager.getInstance().getSequence("collection-id");
                    /*Получение общей нумерации инкассаций*/
                    id = sequence.nextValue();
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
			}

			// Uses currentUser, which performCollection set just before this call.
			MoneyCollection mc = new MoneyCollection(id, keeper, cashBox
			        .getDeviceClass(), keeper.getCreated(), currentUser);
			context.getPrinterQueue().enqueueMoneyCollection(mc);
            context.getClientInterface().enqueueMoneyCollection(mc);
		}
    }
    
    private void resetBusy(){
        inProgress = false;
    }
}
