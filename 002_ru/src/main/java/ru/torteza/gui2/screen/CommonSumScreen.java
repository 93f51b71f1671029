package ru.torteza.gui2.screen;

import ru.torteza.cash.Sum;
import ru.torteza.service.comission.SumResult;

/**
 * Интерфейс, определяющий экран сумм
 *
 */
public interface CommonSumScreen extends CommonScreen {
    /**
     * Обновить суммы
     * @param total Общая сумма операции
     * @param payCharge Сумма к зачислению
     * @param cash Сумма наличных
     * @param cardCash Сумма по карте
     * @param deliverCash Выданная сумма
     * @param sharesData Данные для акций
     * @param querySum Данные по сумме из запроса
     * @param canPayment Флаг, определяющий возможность перевода операции в состояние проведения
     * @param canCancel Флаг, определяющий возможность отказа от операции
     * @param readerEnabled Флаг, определяющий необходимость принимать данные с картоприемника
     */
    void updateSums(Sum total, Sum payCharge, Sum cash, Sum cardCash, Sum deliverCash, SumResult sharesData, Sum querySum, boolean canPayment, boolean canCancel, boolean readerEnabled);
}
