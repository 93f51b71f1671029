package ru.torteza.srv.connector;

import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.srv.api.card.CardsOnlineInterface;
import ru.torteza.srv.api.cbc.CashBackCardInterface;
import ru.torteza.srv.api.communal.CommunalInterface;
import ru.torteza.srv.api.hold.Holder;
import ru.torteza.srv.api.operation.OnlineProcessingInterface;
import ru.torteza.srv.api.oth.BonusModule;
import ru.torteza.srv.api.oth.ClientInfo;
import ru.torteza.srv.api.verify.VerifyInterface;

/**
 * Интерфейс, описывающий исполнение операции в онлайновом режиме
 * 
 */
public interface OnlineInterface extends CardsOnlineInterface, CashBackCardInterface,
                                         OnlineProcessingInterface, VerifyInterface, PingInterface,
                                         DownloadInterface, ServiceMenuInterface, CommunalInterface,
                                         ServerConnector, ClientInfo, BonusModule, Holder{

}
