package ru.torteza.cards.v2.module;

import java.util.List;

import ru.torteza.cards.v2.connector.KeysUpdateRequireListener;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.processor.PanFilter;

/**
 * CardModuleManagerFactory loads implementations as
 * ru.torteza.cards.v2.module.<type>.ModuleManager. Each needs a public constructor that matches
 * one of the factory's parameter lists.
 */
public interface CardModuleManager extends Runnable, KeysUpdateRequireListener {

    public enum CardModuleManagerState {Ready, NeedReverse, NotReady}

    public CardModuleManagerState getCardModuleManagerState();

    /**
     * Начало сессии обработки карт. После создания CardModuleManager должен быть вызван этот метод. Можно использовать интерфейс CardModule для взаимодействия с пользователем
     *
     * @param ui обработчик событий интерфейса пользователя
     * @return интерфейс взаимодействия с модулем
     */
    public CardModule openSession(UserInterfaceEventListener ui) throws IllegalStateException;

    public boolean reverseLast();

    public List<Thread> getThreads();

    public void setTerminalAddressInfo(TerminalAddressInfo tai);

    public void setTerminalId(String id);

    public void setMerchantId(String id);

    public void setHost(String host);

    public void setPort(int port);

    public void setPanFilter(PanFilter panFilter);

    public CloseDaySchedule getCloseDaySchedule();

}
