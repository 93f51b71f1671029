package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.base.Device;
import ru.torteza.storage.cash.CashStore;

/**
 * Интерфейс устройства обработки банкнот и монет
 * 
 *
 */
public interface CashProcessingDevice extends Device {

	public CashInModule getCashInModule();

	public CashDispenser getPayout();

	/**
	 * Устройство генерирует уведомления для правильного пересчета
	 * {@link CashStore} лотов
	 */
	public StateListener getStateListener();

	/**
	 * CashDispenser from getPayout also offers getCashBoxes, and both return a CashStore.
	 */
	public CashStore getCashBoxes();

}
