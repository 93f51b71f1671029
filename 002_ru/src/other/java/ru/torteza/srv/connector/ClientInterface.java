/*
 * Sits between callers and the server connection, and decides for each call whether to call the
 * ServerInterface at once or hand the data to the Queue. Payments go through process, which queues
 * offline-type, flagged or offline payments. It also falls back to the queue when a half-online
 * payment's server call fails. Cash-back card activation records its outcome in the queue on
 * success, on failure and on a connection error. Reporting methods such as sendEvent only enqueue
 * and never throw, while lookups and downloads forward straight to the server. A configuration
 * flag, or a protected keeper or change, turns payments into stubs that skip both paths.
 */
package ru.torteza.srv.connector;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.api.card.CardCover;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.srv.queue.Queue;

/**
 * Класс-обертка для операций связи. В основном, предназначен для представления
 * интерфейса взаимодействия с сервером клиентам, т.к. в зависимости
 * от результата выполнения сеансов связи с сервером, происходит помещение
 * операций в очереди.
 *
 */
public class ClientInterface implements OnlineInterface {

    /**
     * Connection used for every direct server call; the constructor ensures it is never null.
     */
    private ServerInterface si;
    /**
     * Receives all deferred data: events, statuses, queued payments and cash-back card outcomes.
     * The constructor ensures it is never null.
     */
    private Queue queue;
    /**
     * When true, every payment and group operation counts as a stub whatever its content; see
     * isStubPayments.
     */
    private boolean stubPayments;

    public ClientInterface(ServerInterface si, Queue queue, boolean stubPayments) {
        if (si == null)
            throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
        if (queue == null)
            throw new IllegalArgumentException("Нуждаюсь в Queue");
        this.si = si;
        this.queue = queue;
        this.stubPayments = stubPayments;
    }

    @Override
    public CardCover[] getCardCovers(Service s) throws ConnectorException {
        return si.getCardCovers(s);
    }

    @Override
    public CardOperation processCard(Operation o, CardCover cover)
            throws ConnectorException {
        return si.processCard(o, cover);
    }

    @Override
    public ActivationResult acivateCashBackCard(String tn, Sum sum, Sum maxSum,
            int sid) throws ConnectorException {
        ActivationResult ar;
        try {
            ar = si.acivateCashBackCard(tn, sum, maxSum, sid);
            // The outcome is queued either way: success carries the remaining balance from
            // getRest, and any other error code queues a failed status with no balance.
            if (ar.getError() == ActivationResultType.Ok) {
                queue.putCbcStatus(new CbcStatus(tn, true, ar.getRest(), sid));
            } else {
                queue.putCbcStatus(new CbcStatus(tn, false, null, sid));
            }
        } catch (ConnectorException e) {
            // A failed status is queued even when the connection fails, with an extra value of the
            // current time plus 2*60*1000 = 120000 ms; at 1,000,000 ms it is 1,120,000. The
            // exception is then rethrown, so the caller still sees the failure.
            queue.putCbcStatus(new CbcStatus(tn, false, null, sid,
                    System.currentTimeMillis() + 2*60*1000));
            throw e;
        }
        return ar;
    }

    @Override
    public ProcessingResult process(Operation payment)
            throws ConnectorException {
        // The stub check runs before the null check, and isStubPayments returns true for null only
        // when the flag is set, so with the flag on even a null payment gets Ok.
        if (isStubPayments(payment))
            return new ProcessingResult(ProcessingResultType.Ok);
        if (payment == null)
            return null;
        // Any one of these conditions queues the payment without touching the server and returns
        // Ok at once: no processing type, Offline type, an empty outgoing sum, flag bit 0x40 or
        // 0x100 set, or a payment marked offline. The null check on the type comes first.
        if (payment.getService().getProcessingType() == null
                || payment.getService().getProcessingType() == ProcessingType.Offline
                || payment.getSumResult().getOut().isEmpty()
                || (payment.getFlags() & 0x40) > 0
                || (payment.getFlags() & 0x100) > 0
                || payment.isOfflinePayment()) {
            queue.putOperation(payment);
            return new ProcessingResult(ProcessingResultType.Ok);
        } else {
            ProcessingResult pr = null;
            try {
                // On the online path the server's result is returned as it is, including results
                // that are not Ok.
                pr = si.process(payment);
            } catch (ConnectorException e) {
                // Only HalfOnline payments fall back to the queue on a connection error; every
                // other type rethrows.
                if (payment.getService().getProcessingType() == ProcessingType.HalfOnline) {
                    // помечаем операцию так, будто последняя обработка была 4 минуты назад
                    payment.setLastProcess(System.currentTimeMillis() - 240000L);
                    // At a current time of 1,000,000 ms, lastProcess becomes 760,000. The payment
                    // is then queued and the caller gets Ok even though the server call failed.
                    queue.putOperation(payment);
                    return new ProcessingResult(ProcessingResultType.Ok);
                } else {
                    throw e;
                }
            }
            return pr;
        }
    }

    public void sendGroupOperation(GroupOperation go) {
        // Group operations go through the same stub check as payments and are only ever queued,
        // never sent directly; a null group is ignored.
        if (isStubPayments(go))
            return;
        if (go != null)
            queue.putGroupOperation(go);
    }

    @Override
    public VerifyResult verify(Service service, Map<String, InputElement> map)
            throws ConnectorException {
        // Only VerifyType.None skips the server and returns Ok locally. Every other type,
        // HalfOnline included, is checked by the server, and its ConnectorException propagates.
        if (service.getVerifyType() == VerifyType.None)
            return new VerifyResult(VerifyResultType.Ok);
        else if (service.getVerifyType() == VerifyType.HalfOnline) {
            return si.verify(service, map);
        }
        return si.verify(service, map);
    }

    @Override
    public VerifyResult forceVerify(Service service, Map<String, InputElement> map)
                            throws ConnectorException {
        // Unlike verify, ignores the service's verify type and always asks the server.
        return si.verify(service, map);
    }

    public RequestResult request(Service service,
                                 Map<String, InputElement> elementsMap,
                                 boolean online) throws ConnectorException {
        // In offline mode no request is made; a RequestResult with error 0 is built locally.
        if (online) {
            return si.request(service, elementsMap);
        } else {
            RequestResult rr = new RequestResult();
            rr.setError(0);
            return rr;
        }
    }

    /**
     * This method and the send and put methods after it, except sendServiceDemand, only enqueue
     * and return, so none of them throws ConnectorException.
     */
    public void sendEvent(Event e) {
        queue.putEvent(e);
    }

    public void sendZReportInfo(ZReportInfo zri) {
        queue.putZReportInfo(zri);
    }

    public void sendModemState(ModemState ms) {
        queue.putModemState(ms);
    }

    public void sendFiscalControllerState(FiscalControllerState fcs) {
        queue.putFiscalControllerState(fcs);
    }

    public void sendFiscalInfo(FiscalInfo fi) {
        queue.putFiscalInfoState(fi);
    }

    public void sendNetworkDevices(NetworkDevice nd[]) {
        queue.putNetworkDevices(nd);
    }

    public void sendStatus(DeviceStatus ds) {
        queue.putDeviceStatus(ds);
    }

    public void sendMoneyCollection(MoneyCollection mc) {
        queue.putMoneyCollection(mc);
    }

    public void sendStatistics(Statistics s) {
        queue.putStatistics(s);
    }

    public void sendAdvStatistics(List<AdvStatistic> asl) {
        queue.putAdvStatistics(asl);
    }

    public void sendCardSaleConfirm(SaleConfirm sc) {
        queue.putSaleConfirm(sc);
    }

    public void send(DeviceInfo di) {
        queue.putDeviceInfo(di);
    }

    public void sendDispenserBoxInfo(BoxInfo bi) { queue.putDispenserBoxInfo(bi); }

    public void sendDispenserBoxStatus(BoxStatus s) { queue.putDispenserBoxStatus(s); }

    public void sendDispenserBoxAmount(BoxAmount a) { queue.putDispenserBoxAmount(a); }

    public void send(CommandResult cr) { queue.putCommandResult(cr); }
    
    public void sendEncashmentResult(EncashmentResult res) {
	queue.putEncashmentResult(res);
    }

    /**
     * Queues the demand; sendServiceDemand sends one straight to the server instead.
     */
    public void putDemand(Demand d) {
        queue.putDemand(d);
    }

    public boolean sendServiceDemand(int idTicket, short idService, String msg)
            throws ConnectorException {
        // Wraps the single demand in a one-element array for the batch server call. The boolean
        // comes from the server, and connection errors propagate.
        Demand[] d = new Demand[] {new Demand(idTicket, idService, msg)};
        return si.demand(d);
    }

    public void sendSpace(int space) {
        // Sets a disk space value on the queue rather than adding an item to it.
        queue.setDiskSpace(space);
    }

    public void sendJamm(JammInfo jammInfo) {
        queue.putJamm(jammInfo);
    }

    public void sendNetworStatistics(NetworkStatistics statistics) {
        queue.putNetworkStatistics(statistics);
    }

    public void sendUpdateStatus(UpdateState us) {
        queue.putUpdateStatus(us);
    }
    
    public void sendCloseDayReport(CloseDayReport cdr) {
        queue.putCloseDayReport(cdr);
    }

    @Override
    public Date ping() throws ConnectorException {
        // The overrides from here on forward directly to the server with no queue fallback, so any
        // ConnectorException reaches the caller.
        return si.ping();
    }

    @Override
    public void downloadImage(String f, File ret) throws ConnectorException {
        si.downloadImage(f, ret);
    }

    @Override
    public void downloadFile(String f, File ret) throws ConnectorException {
        si.downloadFile(f, ret);
    }

    @Override
    public long getBalance(short idPerson) throws ConnectorException {
        return si.getBalance(idPerson);
    }

    @Override
    public MoneyCollection[] getCollections() throws ConnectorException {
        return si.getCollections();
    }

    @Override
    public PayerResponse getPayerId(Map<String, String> data) throws ConnectorException {
        return si.getPayerId(data);
    }

    @Override
    public Calculation getCalculations(PayerId pid) throws ConnectorException {
        return si.getCalculations(pid);
    }

    @Override
    public PayerResponse getPayerId(Map<String, String> data, int service) throws ConnectorException {
        return si.getPayerId(data, service);
    }

    /**
     * Exposes the same queue instance that this class fills.
     */
    public Queue getQueue() {
        return queue;
    }

    @Override
    public Operation checkCopy(long idOperation, String ui) throws ConnectorException {
        return si.checkCopy(idOperation, ui);
    }

    @Override
    public Response<Data> request(RequestData data)
            throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        // This overload declares the ConnectorException from the request package, not the one from
        // the connector package.
        return si.request(data);
    }

    @Override
    public FindOperationResult findOperation(Short point, Integer checkNumber,
                            String date, String uniqueNum, Integer amount) throws ConnectorException {
        return si.findOperation(point, checkNumber, date, uniqueNum, amount);
    }

    @Override
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date,
                            String uniqueNum, Integer amount) throws ConnectorException {
        return si.findOperationAdv(bigCheckNumber, date, uniqueNum, amount);
    }

    @Override
    public int getPaymentsAmount(String card, int idService, Short point, int idPromo,
                        int sum, Date date) throws ConnectorException {
        return si.getPaymentsAmount(card, idService, point, idPromo, sum, date);
    }

    @Override
    public BonusResult registerBonus(String card, int idBonus, int sum,
                        Date date) throws ConnectorException {
        return si.registerBonus(card, idBonus, sum, date);
    }

    @Override
    public int useBonus(String card) throws ConnectorException {
        return si.useBonus(card);
    }

    @Override
    public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum,
                        short idService, String pma, String token,
                        Map<String, InputElement> retData) throws ConnectorException {
        return si.hold(session, paymentSource, sum, idService, pma, token, retData);
    }

    /**
     * Выставленный в конфигурации программы флаг или получатель операции является моками
     */
    private boolean isStubPayments(Operation op) {
        // The configuration flag wins over everything, including a null operation.
        if (stubPayments)
            return true;
        if (op == null)
            return false;
        // Otherwise a protected keeper or a protected change is enough to make the operation a
        // stub.
        if (op.getKeeper().isProtected())
            return true;
        if (op.getChange().isProtected())
            return true;
        return false;
    }
 
}
