/*
 * Puts a store-and-forward layer in front of a live server connector. Lookups, downloads and card
 * calls go straight to the wrapped AbstractConnector, while payments, cash-back statuses, events
 * and device reports are written to a QueueStore for later delivery. process decides per operation
 * whether to try the server at once or queue it, and falls back to the queue when an online
 * attempt for a HalfOnline service fails. The stub-payments switch, or a protected keeper or
 * change, makes process and enqueueGroupOperation report success without contacting either side.
 * getQueue hands out the same store, so other code can read what is queued here.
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
import ru.torteza.srv.queue.QueueStore;

public class QueuedServerConnector implements ServerConnector2 {

    /**
     * Live connection used for every immediate call; it is set once in the constructor and is
     * never null.
     */
    private AbstractConnector serverInterface;
    /**
     * Store that receives deferred operations, statuses and reports; it is never null after
     * construction.
     */
    private QueueStore queue;
    /**
     * When true, isProtected returns true for any operation, so process answers Ok and
     * enqueueGroupOperation returns without sending or queuing anything.
     */
    private boolean stubPayments;

    /**
     * Both collaborators are required up front, which lets every method use them without null
     * checks; stubPayments may take either value.
     */
    public QueuedServerConnector(AbstractConnector serverInterface, QueueStore queue, boolean stubPayments) {
        if (serverInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
        }
        if (queue == null) {
            throw new IllegalArgumentException("Нуждаюсь в Queue");
        }
        this.serverInterface = serverInterface;
        this.queue = queue;
        this.stubPayments = stubPayments;
    }

    @Override
    public CardCover[] getCardCovers(Service service) throws ConnectorException {
        return serverInterface.getCardCovers(service);
    }

    @Override
    public CardOperation processCard(Operation payment, CardCover cardCover) throws ConnectorException {
        return serverInterface.processCard(payment, cardCover);
    }

    /**
     * Activates on the server, then records the outcome as a CbcStatus in the queue, so a status
     * is queued whether the server accepts, rejects or fails to answer.
     */
    @Override
    public ActivationResult acivateCashBackCard(String pin, Sum sum, Sum maxSum, int activationNumber) throws ConnectorException {
        try {
            ActivationResult res;
            // Only an Ok error code yields a successful status carrying the remaining amount from
            // res.getRest(); any other code queues a failed status with no rest.
            if ((res = serverInterface.acivateCashBackCard(pin, sum, maxSum, activationNumber)).getError() == ActivationResultType.Ok) {
                queue.addCbcStatus(new CbcStatus(pin, true, res.getRest(), activationNumber));
            } else {
                queue.addCbcStatus(new CbcStatus(pin, false, null, activationNumber));
            }

            return res;
        } catch (ConnectorException ex) {
            // failed status is queued with a time two minutes ahead
            queue.addCbcStatus(new CbcStatus(pin, false, null, activationNumber,
                    System.currentTimeMillis() + 1000 * 60 * 2));
            // Rethrowing keeps the caller aware of the failure even though the queue already holds
            // a failed status for this pin and activation number.
            throw ex;
        }
    }

    /**
     * An operation sent to the queue always gets Ok, so an Ok result does not show that the server
     * saw the payment; only the direct online path returns the server's own result.
     */
    @Override
    public ProcessingResult process(Operation operation) throws ConnectorException {
        // The protection check runs before the null check because isProtected accepts null; with
        // stubPayments on, even a null operation gets Ok.
        if (isProtected(operation)) {
            return new ProcessingResult(ProcessingResultType.Ok);
        }
        // This is reached only with stubs off, and a null operation then yields null rather than a
        // result.
        if (operation == null) {
            return null;
        }
        // online processing only when none of flags 0x40 and 0x100 is set
        if (operation.getService().getProcessingType() != null
                && operation.getService().getProcessingType() != ProcessingType.Offline
                && !operation.getSumResult().getOut().isEmpty()
                && (operation.getFlags() & 0x40) <= 0
                && (operation.getFlags() & 0x100) <= 0
                && !operation.isOfflinePayment()) {

            // Example: a HalfOnline service with non-empty out sums, neither flag set and no
            // offline payment is tried online first; a null or Offline processing type, empty out
            // sums, either flag or an offline payment sends it straight to the queue below.
            try {
                return serverInterface.process(operation);
            } catch (ConnectorException ex) {
                // Only HalfOnline services fall back to the queue on a connector failure; for
                // other online types the exception propagates and nothing is queued.
                if (operation.getService().getProcessingType() == ProcessingType.HalfOnline) {
                    // lastProcess becomes now minus 1000*60*4 = 240000 ms, so the queued operation
                    // appears to have last been processed four minutes ago; it is set before
                    // addOperation so the queued item carries that value.
                    operation.setLastProcess(System.currentTimeMillis() - 1000 * 60 * 4);
                    queue.addOperation(operation);
                    return new ProcessingResult(ProcessingResultType.Ok);
                } else {
                    throw ex;
                }
            }
        } else {
            // On the offline path the operation is queued unconditionally and the caller gets Ok
            // at once, with no server call.
            queue.addOperation(operation);
            return new ProcessingResult(ProcessingResultType.Ok);
        }
    }

    /**
     * This method never sends group operations online; protected ones are dropped silently and a
     * null operation is ignored.
     */
    public final void enqueueGroupOperation(GroupOperation operation) {
        if (isProtected(operation)) {
            return;
        }
        if (operation != null) {
            queue.addGroupOperation(operation);
        }
    }

    /**
     * VerifyType.None short-circuits to Ok with no server call; every other type, HalfOnline
     * included, goes to serverInterface.verify.
     */
    @Override
    public VerifyResult verify(Service service, Map<String, InputElement> data) throws ConnectorException {
        if (service.getVerifyType() == VerifyType.None) {
            return new VerifyResult(VerifyResultType.Ok);
        }
        if (service.getVerifyType() == VerifyType.HalfOnline) {
            return serverInterface.verify(service, data);
        }
        return serverInterface.verify(service, data);
    }

    /**
     * Makes the same server call as verify but without the None shortcut, so it contacts the
     * server even for services that skip verification.
     */
    @Override
    public VerifyResult forceVerify(Service service, Map<String, InputElement> data) throws ConnectorException {
        return serverInterface.verify(service, data);
    }

    /**
     * Delegates to serverInterface.request with the service and data; the result and any
     * ConnectorException come straight from the server.
     */
    public final RequestResult requestOnline(Service service, Map<String, InputElement> data, boolean online) throws ConnectorException {
        return serverInterface.request(service, data);
    }

    /**
     * The enqueue methods below do no checks and return at once; each hands its argument to the
     * matching QueueStore method, and none of them contacts the server.
     */
    public final void enqueueEvent(Event event) {
        queue.addEvent(event);
    }

    public final void enqueueZReportInfo(ZReportInfo info) {
        queue.addZReportInfo(info);
    }

    /**
     * State snapshots (modem, fiscal controller, fiscal info, network devices and space) go
     * through QueueStore set methods, while events and reports use add methods.
     */
    public final void enqueueModemState(ModemState state) {
        queue.setModemState(state);
    }

    public final void enqueueFiscalControllerState(FiscalControllerState state) {
        queue.setFiscalControllerState(state);
    }

    public final void enqueueFiscalInfo(FiscalInfo state) {
        queue.setFiscalInfo(state);
    }

    public final void enqueueNetworkDevices(NetworkDevice[] devices) {
        queue.setNetworkDevices(devices);
    }

    public final void enqueueDeviceStatus(DeviceStatus deviceStatus) {
        queue.addDeviceStatus(deviceStatus);
    }

    public final void enqueueMoneyCollection(MoneyCollection mc) {
        queue.addMoneyCollection(mc);
    }

    public final void enqueueStatistics(Statistics statistics) {
        queue.addStatistics(statistics);
    }

    public final void enqueueAdvStatistics(List<AdvStatistic> statistics) {
        queue.addAdvStatistics(statistics);
    }

    private void enqueueSaleConfirm(SaleConfirm confirm) {
        queue.addSaleConfirm(confirm);
    }

    public final void enqueueDeviceInfo(DeviceInfo deviceInfo) {
        queue.addDeviceInfo(deviceInfo);
    }

    public final void enqueueBoxInfo(BoxInfo info) {
        queue.addBoxInfo(info);
    }

    private void enqueueBoxStatus(BoxStatus status) {
        queue.addBoxStatus(status);
    }

    public final void enqueueBoxAmount(BoxAmount amount) {
        queue.addBoxAmount(amount);
    }

    public final void enqueueCommandResult(CommandResult commandResult) {
        queue.addCommandResult(commandResult);
    }

    public final void enqueueEncashmentResult(EncashmentResult result) {
        queue.addEncashmentResult(result);
    }

    public final void enqueueDemand(Demand demand) {
        queue.addDemand(demand);
    }

    /**
     * Sends a single demand online at once instead of queuing it, wrapping it in a one-element
     * array and returning the server's boolean answer.
     */
    private boolean sendDemand(int id, short idService, String text) throws ConnectorException {
        Demand[] d = new Demand[]{new Demand(id, idService, text)};
        return serverInterface.demand(d);
    }

    /**
     * The int is boxed into an Integer for QueueStore.setSpace.
     */
    public final void enqueueInteger(int space) {
        queue.setSpace(Integer.valueOf(space));
    }

    private void enqueueJammInfo(JammInfo jammInfo) {
        queue.addJammInfo(jammInfo);
    }

    public final void enqueueNetworkStatistics(NetworkStatistics statistics) {
        queue.addNetworkStatistics(statistics);
    }

    public final void enqueueUpdateState(UpdateState updateStatus) {
        queue.addUpdateState(updateStatus);
    }

    public final void enqueueCloseDayReport(CloseDayReport closeDayReport) {
        queue.addCloseDayReport(closeDayReport);
    }

    /**
     * This method and the lookup, download, balance, collection, payer, bonus and hold calls below
     * delegate straight to serverInterface; a failure reaches the caller unchanged and nothing is
     * queued.
     */
    @Override
    public Date ping() throws ConnectorException {
        return serverInterface.ping();
    }

    @Override
    public void downloadImage(String img, File whereToSave) throws ConnectorException {
        serverInterface.downloadImage(img, whereToSave);
    }

    @Override
    public void downloadFile(String img, File whereToSave) throws ConnectorException {
        serverInterface.downloadFile(img, whereToSave);
    }

    @Override
    public long getBalance(short idPerson) throws ConnectorException {
        return serverInterface.getBalance(idPerson);
    }

    @Override
    public MoneyCollection[] getCollections() throws ConnectorException {
        return serverInterface.getCollections();
    }

    @Override
    public PayerResponse getPayerId(Map<String, String> form) throws ConnectorException {
        return serverInterface.getPayerId(form);
    }

    @Override
    public Calculation getCalculations(PayerId payerId) throws ConnectorException {
        return serverInterface.getCalculations(payerId);
    }

    @Override
    public PayerResponse getPayerId(Map<String, String> form, int service) throws ConnectorException {
        return serverInterface.getPayerId(form, service);
    }

    /**
     * Returns the same store this connector writes to, not a copy, so changes made through it
     * affect the queue used here.
     */
    public final QueueStore getQueue() {
        return this.queue;
    }

    @Override
    public Operation checkCopy(long idOperation, String pin) throws ConnectorException {
        return serverInterface.checkCopy(idOperation, pin);
    }

    /**
     * This request variant declares the ConnectorException from the request-action package rather
     * than this package's ConnectorException.
     */
    @Override
    public Response<Data> request(RequestData data)
            throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        return serverInterface.request(data);
    }

    @Override
    public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum) throws ConnectorException {
        return serverInterface.findOperation(point, checkNumber,
                date, account, sum);
    }

    @Override
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum) throws ConnectorException {
        return serverInterface.findOperationAdv(bigCheckNumber, date, account, sum);
    }

    @Override
    public int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        return serverInterface.getPaymentsAmount(account, serviceId, pointId, promoId, sum, lastPayment);
    }

    @Override
    public BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        return serverInterface.registerBonus(account, idBonus, sum, lastPayment);
    }

    @Override
    public int useBonus(String account) throws ConnectorException {
        return serverInterface.useBonus(account);
    }

    @Override
    public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService, String pma, String token, Map<String, InputElement> attr) throws ConnectorException {
        return serverInterface.hold(session, paymentSource, sum, idService, pma, token, attr);
    }

    // true when payments are stubbed or the operation's keeper or change is protected
    private boolean isProtected(Operation op) {
        // Stub mode is checked first, so it marks every operation as protected, whether null or
        // not.
        if (stubPayments) {
            return true;
        }
        // Without stubs a null operation counts as unprotected, which leaves process to return
        // null for it.
        if (op == null) {
            return false;
        }
        // Either a protected keeper or a protected change is enough; the change is checked only
        // when the keeper is not protected.
        if (op.getKeeper().isProtected()) {
            return true;
        }
        return op.getChange().isProtected();
    }
}
