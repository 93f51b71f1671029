package ru.torteza.srv.connector;

import ru.torteza.srv.device.DeviceDataSender;
import ru.torteza.srv.api.adv.AdvStatisticSender;
import ru.torteza.srv.api.box.BoxSender;
import ru.torteza.srv.api.card.SaleSender;
import ru.torteza.srv.api.cbc.CashBackStatusSender;
import ru.torteza.srv.api.closeday.CloseDayReportSender;
import ru.torteza.srv.api.command.CommandConfirmSender;
import ru.torteza.srv.api.encashment.EncashmentResultSender;
import ru.torteza.srv.api.event.EventSender;
import ru.torteza.srv.api.fcontroller.FiscalControllerStateSender;
import ru.torteza.srv.api.fiscalinfo.FiscalInfoSender;
import ru.torteza.srv.api.iface.NetworkDeviceSender;
import ru.torteza.srv.api.modem.ModemStateSender;
import ru.torteza.srv.api.network.NetworkStatisticsInterface;
import ru.torteza.srv.api.operation.OperationProcessor;
import ru.torteza.srv.api.oth.DemandSender;
import ru.torteza.srv.api.oth.JammSender;
import ru.torteza.srv.api.oth.SpaceSender;
import ru.torteza.srv.api.references.ReferencesProvider;
import ru.torteza.srv.api.request.RequestHandler;
import ru.torteza.srv.api.security.EnvRiskFactorsSender;
import ru.torteza.srv.api.status.StatusSender;
import ru.torteza.srv.api.zreport.ZReportInfoSender;

/**
 * Interface to provide information to the server
 */
public interface ServerApi extends DeviceDataSender, AdvStatisticSender,
        BoxSender, SaleSender, CashBackStatusSender, CommandConfirmSender,
        EncashmentResultSender, EventSender, ZReportInfoSender,
        FiscalControllerStateSender, FiscalInfoSender, CloseDayReportSender,
        ReferencesProvider, NetworkDeviceSender, ModemStateSender,
        NetworkStatisticsInterface, OperationProcessor, SpaceSender,
        JammSender, DemandSender, RequestHandler, EnvRiskFactorsSender, StatusSender {

}
