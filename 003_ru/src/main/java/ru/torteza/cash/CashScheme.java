package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Набор единиц наличных средств одной валюты: банкноты и монеты,
 * а также CashBackCard и код валюты.
 */
public interface CashScheme {
    /**
     * Получает единицы наличных средств, являющихся банкнотами 
     * @return единицы наличных средств, являющихся банкнотами
     */
    public CashUnit[] getBanknotes ();
    
    /**
     * Получает единицы наличных средств, являющихся монетами
     * @return единицы наличных средств, являющихся монетами
     */
    public CashUnit[] getCoins ();
    
    /**
     * Получает CashBackCard
     * @return CashBackCard
     */
    public CashBackCard getCashBackCard ();
    
    
    /**
     * Получает код валюты
     * @return код валюты
     */
    public String getCurrencyCode();
    
    /**
     * Получает масштабный коэффициент, на который умножается номинал при поиске монеты
     * @return масштабный коэффициент
     */
    public int getScale();
    
}
