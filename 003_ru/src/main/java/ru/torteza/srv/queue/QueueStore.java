/*
 * Keeps outgoing device data in memory and on disk until a caller has handled it. The persisted
 * kinds (financial items, events, z-reports, statistics, sale confirmations, command results and
 * the rest held in QueueData) are written by save() after each change, first to the ".tmp" backup
 * store and then to the main one, signed when QueueSigner returns a signature. Device statuses,
 * device and box infos, update states, network devices, system info and risk factors live only in
 * fields and are lost on restart. A caller fetches items with a get method and, once they are
 * handled, passes the same objects to the matching remove method, which finds them by equals().
 * All public methods except the space pair and close() lock on the instance.
 */
package ru.torteza.srv.queue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.KeyStore;
import java.security.SignedObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.system.util.ObjectStore;

public final class QueueStore {
	/**
	 * Set and read without the instance lock and not used by any other method of this class.
	 */
	private Integer space;

	/**
	 * Holds at most one status per device class, because addDeviceStatus drops the older one
	 * first; never persisted.
	 */
	private List<DeviceStatus> deviceStatuses;

	private List<DeviceInfo> deviceInfos;

	private List<BoxStatus> boxStatuses;

	private List<BoxInfo> boxInfos;

	private List<BoxAmount> boxAmounts;

	/**
	 * Holds the caller's array itself, so removeNetworkDevices can match it by reference.
	 */
	private NetworkDevice[] networkDevices;

	private List<UpdateState> updateStates;

	private SystemInfo systemInfo;

	private EnvRiskFactors envRiskFactors;

	/**
	 * The persisted state; replaced only in loadQueue, and every save() serializes this whole
	 * object.
	 */
	private QueueData data;

	private Logger logger;

	/**
	 * Set to false only in the constructor, so after a failed save it stays true; reported through
	 * getState.
	 */
	private boolean storageError;

	private ObjectStore mainStore;

	private ObjectStore backupStore;

	/**
	 * Notified by save() on every write failure; may be null.
	 */
	private QueueAction listener;

	/**
	 * Null when loading fails; passed to QueueSigner both when signing in save() and when
	 * verifying in readStore.
	 */
	private KeyStore keyStore;

	/**
	 * The order matters: the logger comes first because logFileState and loadKeyStore log, and the
	 * key store is loaded before loadQueue because readStore verifies signatures with it. If
	 * opening either store throws, storageError is set and both store fields may stay null.
	 */
	public QueueStore(final String filename, final QueueAction listener) {
		this.listener = listener;
		logger = Logger.getLogger("net");
		// With additivity off, log4j sends "net" messages only to this logger's own appenders, not
		// also to the root logger's.
		logger.setAdditivity(false);
		// Logs the size of each file before opening it, so a startup log shows what was on disk.
		logFileState(filename);
		logFileState(filename + ".tmp");
		keyStore = loadKeyStore();
		try {
			mainStore = new ObjectStore(filename);
			backupStore = new ObjectStore(filename + ".tmp");
			storageError = false;
		} catch (Exception ex) {
			logger.error("Ошибка при чтении хранилища", ex);
			storageError = true;
		}
		deviceStatuses = new LinkedList<>();
		deviceInfos = new LinkedList<>();
		boxStatuses = new LinkedList<>();
		boxInfos = new LinkedList<>();
		boxAmounts = new LinkedList<>();
		updateStates = new LinkedList<>();
		loadQueue();
	}

	public synchronized QueueStatus getState() {
		// The age is divided by 60000 with integer division, so 150000 gives 2 and anything under
		// 60000 gives 0; with an empty queue that also suppresses the debug line below.
		QueueStatus qs = new QueueStatus((data.getAge() / 60000L), data.getSize(), storageError,
				data.isRemoteLock());
		// Не сыпем в лог пустые сображения о состоянии
		if ((qs.getSize() > 0) || (qs.getTimeout() > 0)) {
			logger.debug("Состояние очереди " + qs);
		}
		return qs;
	}

	// Списание и получение очереди финансовых операций
	public synchronized boolean addOperation(final Operation operation) {
		if (operation != null) {
			logger.info("Добавлена операция: " + operation);
			data.getFinancialQueue().add(operation);
			return save();
		} else
			return true;
	}

	public synchronized Operation[] getOperations() {
		// Returns only the leading run of items whose class is exactly Operation; see
		// getQueueItemsOfClass.
		return getQueueItemsOfClass(Operation.class);
	}

	/**
	 * Items are matched by equals(); an item that is not found is only logged. save() runs once
	 * after the loop, even when nothing was removed.
	 */
	public synchronized void removeOperations(final Operation[] opers) {
		if (opers != null) {
			for (Operation op : opers) {
				if (data.getFinancialQueue().remove(op))
					logger.info("Удалена операция из финансовой очереди " + op);
				else
					logger.error("Ошибка при удалении операции из очереди " + op);
			}
			save();
		}
	}

	// Списание и получение очереди групповых операций
	public synchronized boolean addGroupOperation(final GroupOperation operation) {
		if (operation != null) {
			logger.info("Добавлена операция: " + operation);
			// Group operations go into the same financial queue as single operations, so they
			// compete for the head of it.
			data.getFinancialQueue().add(operation);
			return save();
		} else
			return true;
	}

	public synchronized GroupOperation[] getGroupOperations() {
		return getQueueItemsOfClass(GroupOperation.class);
	}

	public synchronized void removeGroupOperations(final GroupOperation[] opers) {
		if (opers != null) {
			for (GroupOperation op : opers) {
				if (data.getFinancialQueue().remove(op))
					logger.info("Удалена операция из финансовой очереди " + op);
				else
					logger.error("Ошибка при удалении операции из очереди " + op);
			}
			save();
		}
	}

	// Инкассация
	public synchronized MoneyCollection[] getMoneyCollections() {
		return getQueueItemsOfClass(MoneyCollection.class);
	}

	public synchronized boolean addMoneyCollection(final MoneyCollection mc) {
		if (mc != null) {
			logger.info("Добавлена инкассация: " + mc);
			data.getFinancialQueue().add(mc);
			return save();
		} else
			return true;
	}

	public synchronized void removeMoneyCollections(final MoneyCollection[] mcs) {
		if (mcs != null) {
			for (MoneyCollection mc : mcs) {
				if (data.getFinancialQueue().remove(mc))
					logger.info("Удалена инкассация из финансовой очереди: " + mc);
				else
					logger.error("Ошибка при удалении инкассации: " + mc);
			}
			save();
		}
	}

	/**
	 * Unlike getOperations, this scans the whole financial queue with instanceof, so it also finds
	 * Operation subclasses and operations queued behind other kinds. It returns null, not an empty
	 * array, when there are none.
	 */
	public synchronized Operation[] getFinancialOperations() {
		List<Operation> op = null;
		if (!data.getFinancialQueue().isEmpty()) {
			op = new LinkedList<>();
			for (Object o : data.getFinancialQueue())
				if (o instanceof Operation) {
					op.add((Operation) o);
				}
		}
		if ((op == null) || op.isEmpty())
			return null;
		else
			return op.toArray(new Operation[op.size()]);
	}

	// Список актуальных статусов
	public synchronized boolean addDeviceStatus(final DeviceStatus deviceStatus) {
		// Statuses are matched on getDeviceClass() with ==. The iterator's own remove() deletes
		// the matches, which avoids a ConcurrentModificationException. Nothing is saved because
		// this list is not persisted, and the result is always true.
		if (deviceStatus != null) {
			for (Iterator<DeviceStatus> i = deviceStatuses.iterator(); i.hasNext();) {
				DeviceStatus ds = i.next();
				if (ds.getDeviceClass() == deviceStatus.getDeviceClass()) {
					logger.info("Удален неактуальный статус: " + ds);
					i.remove();
				}
			}
			logger.info("Новый актуальный статус: " + deviceStatus);
			deviceStatuses.add(deviceStatus);
		}
		return true;
	}

	public synchronized DeviceStatus[] getDeviceStatuses() {
		// Returns null rather than an empty array, so callers have to check for it.
		if (!deviceStatuses.isEmpty())
			return deviceStatuses.toArray(new DeviceStatus[deviceStatuses.size()]);
		else
			return null;
	}

	/**
	 * No save() here, because device statuses exist only in memory.
	 */
	public synchronized void removeDeviceStatuses(final DeviceStatus[] statuses) {
		if (statuses != null) {
			for (DeviceStatus ds : statuses) {
				if (deviceStatuses.remove(ds))
					logger.info("Удален статус из очереди: " + ds);
				else
					logger.error("Ошибка при удалении статуса из очереди " + ds);
			}
		}
	}

	// Очередь событий
	public synchronized Event[] getEvents() {
		if (!data.getEvents().isEmpty())
			return data.getEvents().toArray(new Event[data.getEvents().size()]);
		else
			return null;
	}

	public synchronized boolean addEvent(final Event event) {
		if (event != null) {
			logger.info("Добавлено новое событие: " + event);
			// The event is logged before the cleanup, so the log shows the raw comment. \p{C}
			// matches Unicode control, format, private-use, surrogate and unassigned characters,
			// and each one becomes '?', so "a\tb" is stored as "a?b". The caller's Event object is
			// changed in place.
			if (event.getComment() != null) {
				event.setComment(event.getComment().replaceAll("\\p{C}", "?"));
			}
			data.getEvents().add(event);
			return save();
		} else
			return true;
	}

	public synchronized void removeEvents(final Event[] evts) {
		if (evts != null) {
			for (Event e : evts) {
				if (data.getEvents().remove(e))
					logger.info("Удалено событие " + e);
				else
					logger.error("Ошибка при удалении события " + e);
			}
			save();
		}
	}

	// Очередь Z-отчётов
	public synchronized ZReportInfo[] getZReportInfos() {
		if (!data.getZReportInfos().isEmpty())
			return data.getZReportInfos().toArray(new ZReportInfo[data.getZReportInfos().size()]);
		else
			return null;
	}

	public synchronized boolean addZReportInfo(final ZReportInfo info) {
		if (info != null) {
			logger.info("Добавлен новый z-отчет: " + info);
			data.getZReportInfos().add(info);
			return save();
		} else
			return true;
	}

	public synchronized void removeZReportInfos(final ZReportInfo[] infos) {
		if (infos != null) {
			for (ZReportInfo e : infos) {
				if (data.getZReportInfos().remove(e))
					logger.info("Удален z-отчет " + e);
				else
					logger.error("Ошибка при удалении z-отчета " + e);
			}
			save();
		}
	}

	// Результаты серверной инкасации
	public synchronized EncashmentResult[] getEncashmentResults() {
		return getQueueItemsOfClass(EncashmentResult.class);
	}

	public synchronized boolean addEncashmentResult(final EncashmentResult er) {
		if (er != null) {
			logger.info("Добавлен результат серверной инкассации: " + er);
			data.getFinancialQueue().add(er);
			return save();
		} else
			return true;
	}

	/**
	 * Takes a single result rather than an array, unlike the other remove methods, and saves even
	 * when the result was not found.
	 */
	public synchronized void removeEncashmentResult(final EncashmentResult er) {
		if (er != null) {
			if (data.getFinancialQueue().remove(er))
				logger.info("Удален результат удаленной инкассации из финансовой очереди: " + er);
			else
				logger.error("Ошибка при удалении результат удаленной инкассации: " + er);
			save();
		}
	}

	// Статистика купюроприемника
	public synchronized Statistics[] getStatistics() {
		if (!data.getStatistics().isEmpty())
			return data.getStatistics().toArray(new Statistics[data.getStatistics().size()]);
		else
			return null;
	}

	public synchronized boolean addStatistics(final Statistics st) {
		if (st != null) {
			logger.info("Добавлено новая статистика: " + st);
			data.getStatistics().add(st);
			return save();
		} else
			return true;
	}

	public synchronized void removeStatistics(final Statistics[] stats) {
		if (stats != null) {
			for (Statistics s : stats) {
				if (data.getStatistics().remove(s))
					logger.info("Удалено статистика " + s);
				else
					logger.error("Ошибка при удалении статистики " + s);
			}
			save();
		}
	}

	// Статистика рекламы
	public synchronized AdvStatistic[] getAdvStatistics() {
		if (!data.getAdvStatistics().isEmpty())
			return data.getAdvStatistics().toArray(new AdvStatistic[data.getAdvStatistics().size()]);
		else
			return null;
	}

	/**
	 * The whole list is appended in its own order; an empty list still causes a save.
	 */
	public synchronized boolean addAdvStatistics(final List<AdvStatistic> st) {
		if (st != null) {
			logger.info("Добавлено новая adv статистика: " + st);
			data.getAdvStatistics().addAll(st);
			return save();
		} else
			return true;
	}

	public synchronized void removeAdvStatistics(final AdvStatistic[] stats) {
		if (stats != null) {
			for (AdvStatistic s : stats) {
				if (data.getAdvStatistics().remove(s))
					logger.info("Удалено adv статистика " + s);
				else
					logger.error("Ошибка при удалении adv статистики " + s);
			}
			save();
		}
	}

	// Подтверждения продажи
	public synchronized SaleConfirm[] getSaleConfirms() {
		if (!data.getSaleConfirms().isEmpty())
			return data.getSaleConfirms().toArray(new SaleConfirm[data.getSaleConfirms().size()]);
		else
			return null;
	}

	public synchronized boolean addSaleConfirm(final SaleConfirm sc) {
		if (sc != null) {
			logger.info("Добавлено новое подтвержение продажи карты: " + sc);
			data.getSaleConfirms().add(sc);
			return save();
		} else
			return true;
	}

	public synchronized void removeSaleConfirms(final SaleConfirm[] cnfs) {
		if (cnfs != null) {
			for (SaleConfirm s : cnfs) {
				if (data.getSaleConfirms().remove(s))
					logger.info("Удалено подтверждение продажи " + s);
				else
					logger.error("Ошибка при удалении подтверждения продажи " + s);
			}
			save();
		}
	}

	// Информация о девайсах
	public synchronized DeviceInfo[] getDeviceInfos() {
		if (!deviceInfos.isEmpty())
			return deviceInfos.toArray(new DeviceInfo[deviceInfos.size()]);
		else
			return null;
	}

	public synchronized boolean addDeviceInfo(final DeviceInfo di) {
		if (di != null) {
			// почистим ненужное от мусора
			di.setFirmware(di.getFirmware().replaceAll("\\p{C}", "?"));
			di.setFirmware1(di.getFirmware1().replaceAll("\\p{C}", "?"));
			di.setFirmware2(di.getFirmware2().replaceAll("\\p{C}", "?"));
			di.setInfo(di.getInfo().replaceAll("\\p{C}", "?"));
			di.setModel(di.getModel().replaceAll("\\p{C}", "?"));
			di.setSerial(di.getSerial().replaceAll("\\p{C}", "?"));
			logger.info("Добавлена новая информация об оборудовании: " + di);
			deviceInfos.add(di);
		}
		return true;
	}

	public synchronized void removeDeviceInfos(final DeviceInfo[] devin) {
		if (devin != null) {
			for (DeviceInfo d : devin) {
				if (deviceInfos.remove(d))
					logger.info("Удален информация об оборудовании " + d);
				else
					logger.error("Ошибка при удалении информации об оборудовании " + d);
			}
		}
	}

	// Информация о диспенсере
	public synchronized BoxInfo[] getBoxInfos() {
		if (!boxInfos.isEmpty())
			return boxInfos.toArray(new BoxInfo[boxInfos.size()]);
		return null;
	}

	public synchronized boolean addBoxInfo(final BoxInfo bi) {
		if (bi != null) {
			logger.info("Добавлена новая информация о боксах диспенсера: " + bi);
			boxInfos.add(bi);
		}
		return true;
	}

	public synchronized void removeBoxInfos(final BoxInfo[] boxes) {
		if (boxes != null) {
			for (BoxInfo d : boxes) {
				if (boxInfos.remove(d))
					logger.info("Удалена информация о боксе диспенсера " + d);
				else
					logger.error("Ошибка при удалении о боксе диспенсера " + d);
			}
		}
	}

	// Состояние бокса
	public synchronized BoxStatus[] getBoxStatuses() {
		if (!boxStatuses.isEmpty())
			return boxStatuses.toArray(new BoxStatus[boxStatuses.size()]);
		return null;
	}

	public synchronized boolean addBoxStatus(final BoxStatus bs) {
		if (bs != null) {
			logger.info("Добавлен новый статус бокса диспенсера: " + bs);
			boxStatuses.add(bs);
		}
		return true;
	}

	public synchronized void removeBoxStatuses(final BoxStatus[] boxes) {
		if (boxes != null) {
			for (BoxStatus d : boxes) {
				if (boxStatuses.remove(d))
					logger.info("Удалена информация о статусе бокса диспенсера " + d);
				else
					logger.error("Ошибка при удалении о статусе бокса диспенсера " + d);
			}
		}
	}

	// Заполненность бокса
	public synchronized BoxAmount[] getBoxAmounts() {
		if (!boxAmounts.isEmpty())
			return boxAmounts.toArray(new BoxAmount[boxAmounts.size()]);
		return null;
	}

	public synchronized boolean addBoxAmount(final BoxAmount ba) {
		if (ba != null) {
			logger.info("Добавлена новая информация о заполенности бокса диспенсера: " + ba);
			boxAmounts.add(ba);
		}
		return true;
	}

	public synchronized void removeBoxAmounts(final BoxAmount[] boxes) {
		if (boxes != null) {
			for (BoxAmount d : boxes) {
				if (boxAmounts.remove(d))
					logger.info("Удалена информация о статусе бокса диспенсера " + d);
				else
					logger.error("Ошибка при удалении о статусе бокса диспенсера " + d);
			}
		}
	}

	// Статус обновлений
	public synchronized UpdateState[] getUpdateStates() {
		if (!updateStates.isEmpty())
			return updateStates.toArray(new UpdateState[updateStates.size()]);
		return null;
	}

	public synchronized boolean addUpdateState(final UpdateState updateStatus) {
		if (updateStatus != null) {
			logger.info("Добавлен новый статус обновления: " + updateStatus);
			updateStates.add(updateStatus);
		}
		return true;
	}

	public synchronized void removeUpdateState(final UpdateState updateStatus) {
		if (updateStatus != null) {
			// Removes without logging or saving, since update states are held only in memory.
			updateStates.remove(updateStatus);
		}
	}

	// Состояние модема
	public synchronized ModemState getModemState() {
		// The modem state is kept in data as a list that the setter keeps to at most one element,
		// so the first element is the current state.
		if (data.getModemStates().isEmpty()) {
			return null;
		} else
			return data.getModemStates().get(0);
	}

	public synchronized boolean setModemState(final ModemState modemState) {
		if (modemState != null) {
			logger.info("Добавлен статус модема: " + modemState);
			// Clearing before adding keeps only the newest state, and the change is saved at once.
			data.getModemStates().clear();
			data.getModemStates().add(modemState);
			return save();
		} else
			return true;
	}

	public synchronized void removeModemState(final ModemState modemState) {
		// Removes only a state equal to the stored one; a null or different argument leaves it in
		// place, but save() still runs.
		data.getModemStates().remove(modemState);
		save();
	}

	// Состояние ФК
	public synchronized FiscalControllerState getFiscalControllerState() {
		if (data.getFiscalControllerStates().isEmpty()) {
			return null;
		} else
			return data.getFiscalControllerStates().get(0);
	}

	/**
	 * Unlike setModemState, this does not call save(), so the new state reaches disk only with the
	 * next save made by another method.
	 */
	public synchronized boolean setFiscalControllerState(final FiscalControllerState fiscalControllerState) {
		if (fiscalControllerState != null) {
			data.getFiscalControllerStates().clear();
			data.getFiscalControllerStates().add(fiscalControllerState);
		}
		return true;
	}

	public synchronized void removeFiscalControllerState(final FiscalControllerState fiscalControllerState) {
		data.getFiscalControllerStates().remove(fiscalControllerState);
	}

	// Информация ФК
	public synchronized FiscalInfo getFiscalInfo() {
		if (data.getFiscalInfos().isEmpty()) {
			return null;
		} else
			return data.getFiscalInfos().get(0);
	}

	/**
	 * As with the fiscal controller state, the change reaches disk only with a later save() made
	 * by some other method.
	 */
	public synchronized boolean setFiscalInfo(final FiscalInfo fiscalInfo) {
		if (fiscalInfo != null) {
			data.getFiscalInfos().clear();
			data.getFiscalInfos().add(fiscalInfo);
		}
		return true;
	}

	public synchronized void removeFiscalInfo(final FiscalInfo fiscalInfo) {
		data.getFiscalInfos().remove(fiscalInfo);
	}

	// Сетевые интерфейсы
	public synchronized NetworkDevice[] getNetworkDevices() {
		return networkDevices;
	}

	public synchronized boolean setNetworkDevices(final NetworkDevice[] networkDevices) {
		if (networkDevices != null) {
			logger.info("Добавлены сетевые интерфейсы");
			this.networkDevices = networkDevices;
		}
		return true;
	}

	public synchronized void removeNetworkDevices(final NetworkDevice[] networkDevices) {
		// The arrays are compared by reference, so only the exact array that was stored clears it;
		// a caller holding an older array cannot remove a newer one.
		if (this.networkDevices == networkDevices) {
			this.networkDevices = null;
		}
	}

	// Очередь выполнения команд
	public synchronized CommandResult[] getCommandResults() {
		if (!data.getCommandResults().isEmpty())
			return data.getCommandResults().toArray(new CommandResult[data.getCommandResults().size()]);
		else
			return null;
	}

	public synchronized boolean addCommandResult(final CommandResult commandResult) {
		if (commandResult != null) {
			logger.info("Добавлен новый результат выполнения комманды: " + commandResult);
			data.getCommandResults().add(commandResult);
			return save();
		} else
			return true;
	}

	public synchronized void removeCommandResults(final CommandResult[] commandResults) {
		if (commandResults != null) {
			for (CommandResult cr : commandResults) {
				if (data.getCommandResults().remove(cr))
					logger.info("Удалена информация об оборудовании " + cr);
				else
					logger.error("Ошибка при удалении информации об оборудовании " + cr);
			}
			save();
		}
	}

	public void setSpace(final Integer space) {
		this.space = space;
	}

	public Integer getSpace() {
		return space;
	}

	// Информация о зажевывании
	public synchronized JammInfo[] getJammInfos() {
		if (!data.getJammInfos().isEmpty())
			return data.getJammInfos().toArray(new JammInfo[data.getJammInfos().size()]);
		else
			return null;
	}

	public synchronized boolean addJammInfo(final JammInfo jammInfo) {
		if (jammInfo != null) {
			logger.info("Добавлена информация о зажевывании: " + jammInfo);
			data.getJammInfos().add(jammInfo);
			return save();
		} else
			return true;
	}

	public synchronized void removeJammInfos(final JammInfo[] jammInfos) {
		if (jammInfos != null) {
			for (JammInfo jammInfo : jammInfos) {
				if (data.getJammInfos().remove(jammInfo))
					logger.info("Удалена операция из очереди " + jammInfo);
				else
					logger.error("Ошибка при удалении операции из очереди " + jammInfo);
			}
			save();
		}
	}

	// Статистика работы сети
	public synchronized NetworkStatistics[] getNetworkStatistics() {
		if (!data.getNetworkStatistics().isEmpty())
			return data.getNetworkStatistics().toArray(new NetworkStatistics[data.getNetworkStatistics().size()]);
		else
			return null;
	}

	public synchronized boolean addNetworkStatistics(final NetworkStatistics ns) {
		if (ns != null) {
			logger.info("Добавлена статистика работы сети " + ns);
			data.getNetworkStatistics().add(ns);
			return save();
		} else
			return true;
	}

	public synchronized void removeNetworkStatistics(final NetworkStatistics[] networkStatistics) {
		if (networkStatistics != null) {
			for (NetworkStatistics ns : networkStatistics) {
				if (data.getNetworkStatistics().remove(ns))
					logger.info("Удалена статистика из очереди " + ns);
				else
					logger.error("Ошибка при удалении статистика из очереди " + ns);
			}
			save();
		}
	}

	// Очередь CBC статусов
	public synchronized CbcStatus[] getCbcStates() {
		if (!data.getCbcStates().isEmpty())
			return data.getCbcStates().toArray(new CbcStatus[data.getCbcStates().size()]);
		else
			return null;
	}

	public synchronized boolean addCbcStatus(final CbcStatus cbcStatus) {
		// There is no null check here, unlike the other add methods, so a null status is queued
		// and saved.
		logger.info("Добавлен результат гашения карты сдачи " + cbcStatus);
		data.getCbcStates().add(cbcStatus);
		return save();
	}

	public synchronized void removeCbcStatuses(final CbcStatus[] cbcStates) {
		if (cbcStates != null) {
			for (CbcStatus csr : cbcStates) {
				if (data.getCbcStates().remove(csr))
					logger.info("Удален результат гашения карты сдачи из очереди " + csr);
				else
					logger.error("Ошибка при удалении результата гашения карты сдачи из очереди " + csr);
			}
			save();
		}
	}

	// Очередь требований
	public synchronized Demand[] getDemands() {
		if (!data.getDemandes().isEmpty())
			return data.getDemandes().toArray(new Demand[data.getDemandes().size()]);
		else
			return null;
	}

	public synchronized boolean addDemand(final Demand demand) {
		if (demand != null) {
			logger.info("Добавлен запрос " + demand);
			data.getDemandes().add(demand);
			return save();
		} else
			return true;
	}

	public synchronized void removeDemands(final Demand[] demands) {
		if (demands != null) {
			for (Demand csr : demands) {
				if (data.getDemandes().remove(csr))
					logger.info("Удален запрос из очереди " + csr);
				else
					logger.error("Ошибка при удалении запроса из очереди " + csr);
			}
			save();
		}
	}

	// Очередь отчетов о закрытие дня
	public synchronized CloseDayReport[] getCloseDayReports() {
		// Returns an empty array instead of null when nothing is queued, unlike every other array
		// getter here.
		if (!data.getCloseDayReports().isEmpty())
			return data.getCloseDayReports().toArray(new CloseDayReport[data.getCloseDayReports().size()]);
		else
			return new CloseDayReport[0];
	}

	public synchronized boolean addCloseDayReport(final CloseDayReport closeDayReport) {
		if (closeDayReport != null) {
			logger.info("Добавлен отчет о закритие дня " + closeDayReport);
			data.getCloseDayReports().add(closeDayReport);
			return save();
		} else
			return true;
	}

	public synchronized void removeCloseDayReports(final CloseDayReport[] closeDayReports) {
		if (closeDayReports != null) {
			for (CloseDayReport cdr : closeDayReports) {
				if (data.getCloseDayReports().remove(cdr))
					logger.info("Удален отчет о закрытие дня из очереди " + cdr);
				else
					logger.error("Ошибка при удалении запроса из очереди " + cdr);
			}
			save();
		}
	}

	// ===================================================
	// Служебные модули
	// ===================================================

	// Информация об общем состоянии системы
	public synchronized SystemInfo getSystemInfo() {
		return systemInfo;
	}

	/**
	 * Null is accepted and clears the value; nothing is persisted.
	 */
	public synchronized void setSystemInfo(final SystemInfo systemInfo) {
		logger.info("set sysinfo: " + systemInfo);
		this.systemInfo = systemInfo;
	}

	// Информация о состоянии рисков безопасности
	public synchronized EnvRiskFactors getEnvRiskFactors() {
		return envRiskFactors;
	}

	public synchronized void setEnvRiskFactors(final EnvRiskFactors envRiskFactors) {
		logger.info("set risk factors: " + envRiskFactors);
		this.envRiskFactors = envRiskFactors;
	}

	private boolean isRemoteLock() {
		return data.isRemoteLock();
	}

	/**
	 * The flag lives in data, so it is saved and survives a restart; getState reports it.
	 */
	public synchronized void setRemoteLock(final boolean remoteLock) {
		data.setRemoteLock(remoteLock);
		save();
	}

	/**
	 * The backup store is read only when the main read throws or yields null. If both fail, the
	 * queue starts empty. Any read errors are kept and turned into one event at the end. Because
	 * addEvent calls save(), a recovered or fresh state is written back to both stores at once.
	 * Example: the main store throws and the backup succeeds, so data comes from the backup and
	 * one SoftwareFault event carries the first exception's text.
	 */
	private void loadQueue() {
		Exception ex1 = null;
		Exception ex2 = null;
		try {
			logger.info("Read main store");
			data = readStore(mainStore);
			if (data != null)
				logger.info("Success");
			else
				logger.info("Store have no data");
		} catch (Exception ex) {
			logger.info("Error on read main store: " + ex.getMessage());
			ex1 = ex;
		}
		if (data == null) {
			try {
				logger.info("Read secondary store");
				data = readStore(backupStore);
				if (data != null)
					logger.info("Success");
				else
					logger.info("Store have no data");
			} catch (Exception ex) {
				logger.info("Error on read secondary store: " + ex.getMessage());
				ex2 = ex;
			}
		}
		if (data == null) {
			data = new QueueData();
		} else {
			logger.info("===========================================================");
			logger.info("Store contains: " + data);
			logger.info("===========================================================");
		}

		if ((ex1 != null) || (ex2 != null)) {
			// Each present exception contributes its toString(), and the second is prefixed with a
			// space; a missing one contributes an empty string.
			addEvent(new Event(EventType.SoftwareFault, (ex1 == null ? "" : ex1) + (ex2 == null ? "" : " " + ex2)));
		}
	}

	/**
	 * The backup is written before the main store, so if the main write is interrupted, the backup
	 * still holds the full new state, and loadQueue reads it when the main store cannot be read.
	 */
	private boolean save() {
		try {
			// Сохраняем во второе хранилище
			logger.info("Сохраняю предварительную копию");
			// The signature is made once and the same SignedObject goes to both stores; when
			// QueueSigner returns null, the bare QueueData is written instead.
			SignedObject sign = QueueSigner.sign(data, keyStore, logger);
			if (sign != null) {
				backupStore.write(sign);
			} else {
				backupStore.write(data);
			}
			// Сохраняем в основное место хранения
			logger.info("Сохраняю основную копию");
			if (sign != null) {
				mainStore.write(sign);
			} else {
				mainStore.write(data);
			}
			return true;
		} catch (Exception ex) {
			// Any exception from either write ends up here: the change stays in memory,
			// storageError is raised for good, and the listener runs before the error is logged.
			storageError = true;
			if (listener != null)
				listener.execute();
			logger.error("Ошибка при сохранении данных: ", ex);
			return false;
		}
	}

	/**
	 * Each store is closed in its own try, so an IOException from the main store does not stop the
	 * backup from closing. This method does not take the instance lock.
	 */
	public final void close() {
		if (mainStore != null) {
			try {
				mainStore.close();
			} catch (IOException ignored) {
			}
		}
		if (backupStore != null) {
			try {
				backupStore.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * canRead() is false for a missing file too, so both missing and unreadable files are logged
	 * as "n/a".
	 */
	private void logFileState(final String name) {
		File f = new File(name);
		if (f.canRead()) {
			logger.info(f.getAbsolutePath() + ", size=" + f.length());
		} else {
			logger.info(f.getAbsolutePath() + ", n/a");
		}
	}

	/**
	 * Returns null when the stored object is neither QueueData nor SignedObject. For a signed
	 * queue, the payload is taken out before it is checked, so a queue that fails verification is
	 * still used. A payload that is not QueueData throws ClassCastException, which loadQueue
	 * treats like any other read error.
	 */
	private QueueData readStore(final ObjectStore orwStream) throws IOException, ClassNotFoundException {
		Object readObject;
		QueueData queue = null;
		if ((readObject = orwStream.read()) instanceof QueueData) {
			logger.info("Queue not signed");
			queue = (QueueData) readObject;
		} else if (readObject instanceof SignedObject) {
			logger.info("Queue signed");
			SignedObject signed = (SignedObject) readObject;
			queue = (QueueData) signed.getObject();
			if (!QueueSigner.verify(signed, keyStore, logger)) {
				logger.info("Error verifying signature of queue");
				// Only Operation instances are marked; other financial items and the other queues
				// stay as they are. OR keeps the existing bits, so flags 0x05 become 0x45, and an
				// item already marked does not change.
				for (Object o : queue.getFinancialQueue())
					if (o instanceof Operation) {
						Operation op = (Operation) o;
						int flag = op.getFlags();
						// флаг 0x40: подпись очереди не прошла проверку
						op.setFlags(flag | 0x40);
					}
			} else {
				logger.info("Queue signature verification is successful");
			}
		}
		return queue;
	}

	/**
	 * "keystore.jks" is looked up relative to this class's package. A missing resource makes
	 * getResourceAsStream return null, and KeyStore.load with a null stream creates an empty
	 * store. Any exception is logged, and the method returns null.
	 */
	private KeyStore loadKeyStore() {
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("JCEKS");
			InputStream in = this.getClass().getResourceAsStream("keystore.jks");
			ks.load(in, "<keystore-password>".toCharArray());
			logger.info("Key store:" + ks);
			return ks;
		} catch (Exception ex) {
			logger.info("KeyStore load error. Reason: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Items must be of exactly this class (subclasses do not count), and the scan stops at the
	 * first item of another class, so only the leading run is returned. Example: with [Operation
	 * A, Operation B, MoneyCollection C, Operation D], getOperations returns [A, B], and
	 * getMoneyCollections returns null until A and B are removed. Array.newInstance creates an
	 * array of the real runtime type, so the unchecked cast to T[] holds.
	 */
	@SuppressWarnings("unchecked")
	private <T> T[] getQueueItemsOfClass(final Class<T> clazz) {
		List<T> mcs = null;
		if (!data.getFinancialQueue().isEmpty()) {
			mcs = new LinkedList<>();
			for (Iterator i = data.getFinancialQueue().iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj.getClass().equals(clazz))
					mcs.add((T) obj);
				else
					break;
			}
		}
		if ((mcs == null) || mcs.isEmpty())
			return null;
		else
			return mcs.toArray((T[]) Array.newInstance(clazz, mcs.size()));
	}
}
