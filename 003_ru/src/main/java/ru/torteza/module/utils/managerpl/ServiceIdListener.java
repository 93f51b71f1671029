package ru.torteza.module.utils.managerpl;

/**
 * Получает номер услуги, в которую перешёл покупатель.
 */
public interface ServiceIdListener {

    void onServiceIdChange(int idService);
}
