package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.storage.cash.CashStore;

/**
 * Интерфейс модуля пересчета и распределения банкнот в составе {@linkplain }модуля обработки банкнот.
 * 
 *
 */
public interface CashDispenser {

    /**
     * State codes for the dispenser: idle, busy and fault are the distinct values 0 to 2.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_BUSY = 1;
    public static final int STATE_FAULT = 2;
	
    /**
     * Ошибок в работе устройства нет
     */
    public boolean isOk();
	
	
    public int getDispenserState();
    
	/**
	 * 
	 * @return true если занято посадкой купюр
	 */
    public boolean isBusy();
    
    /**
     * Максимальное количество купюр которое может принять шлюз без выгрузки
     */
    public int getCapacity();

    /**
     * Лоты, в которых находятся принятые банкноты 
     */
    public CashStore getCashBoxes();
    
	/**
	 * Registration can fail with PayoutException, so callers cannot assume notifications will
	 * arrive until this returns normally.
	 */
	public void addListener(PayoutBySetOperation listener) throws PayoutException;
}
