package ru.torteza.app.html;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.html.connector.ConnectorReporter;
import ru.torteza.app.html.connector.RequestDispatcher;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.ConnectorCallback;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentRequest2;
import ru.torteza.app.html.connector.model.ResultCallback;
import ru.torteza.app.html.connector.model.ServiceError;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.session.Session;
import ru.torteza.application.CurrentModuleTypeStore;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.module.input.advanced.RequestConnector;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.CollectorPasswordCheck;
import ru.torteza.system.util.PathUtils;

/**
 * The HTML front end's handlers: RequestDispatcher turns each WebSocket request into one call
 * here, and the answers go back through handler (a ConnectorReporter on the same server). The
 * session state is kept by a ConnectorStateController. The service-menu side (collector password,
 * stack-out steps, the collection layout), the session state, log and event requests, the module
 * type, the mobile operator lookup and the providers' online requests are served; the requests of
 * the payment dialogue itself are answered with an error (code 0x8888), since no code here holds
 * how the HTML variant builds a payment.
 */
public final class HtmlController implements ConnectorCallback {
    static final int ERROR_CODE = 0x8888;

    final Logger logger = Logger.getLogger("gui");
    final ResultCallback handler;
    private final AppContext context;
    private final QueuedServerConnector clientInterface;
    private final ConnectorStateController states;
    private final CashHandler cash = new CashHandler();
    private MoneyCollector cashCollector;
    private MoneyCollector coinCollector;

    /**
     * Takes the requests of the server's client from now on; the server itself is started by the
     * controller.
     */
    HtmlController(AppContext context, WebSocketServer server, QueuedServerConnector clientInterface) {
        this.context = context;
        this.clientInterface = clientInterface;
        handler = new ConnectorReporter(server);
        states = new ConnectorStateController(handler, this, clientInterface, logger);
        server.setListener(new RequestDispatcher(this));
    }

    final void setCollectionHandlers(MoneyCollector cashCollector, MoneyCollector coinCollector) {
        this.cashCollector = cashCollector;
        this.coinCollector = coinCollector;
    }

    /**
     * Moves the session to the state; a move the table forbids is answered with an error and
     * returns false.
     */
    private boolean changeState(ConnectorState state) {
        try {
            states.changeState(state);
            return true;
        } catch (ConnectorStateController.WrongMethodInvocation ex) {
            logger.error(ex.getMessage());
            handler.showStatus(ERROR_CODE, ex.getMessage());
            return false;
        }
    }

    private void notServed(String what) {
        logger.error("Запрос <" + what + "> не обслуживается");
        handler.showStatus(ERROR_CODE, "Request <" + what + "> is not served");
    }

    // load
    @Override
    public final void sendBrowserInfo(BrowserInfo browserInfo) {
        logger.info("Клиент: " + browserInfo);
        if (changeState(ConnectorState.load))
            showSplash();
    }

    // state
    @Override
    public final void showSplash() {
        handler.showStatusText(0, 0, states.getState().name());
    }

    // ping
    @Override
    public final void showWaiting() {
        changeState(ConnectorState.ping);
        handler.showInfo(0, "ping");
    }

    // log: the client's line goes to this log at the client's level (a log4j level number, e.g.
    // 40000 for ERROR; an unknown number logs at DEBUG)
    @Override
    public final void showMessage(int level, String text) {
        logger.log(Level.toLevel(level, Level.DEBUG), "Клиент: " + text);
    }

    // sendevent: the client's event goes to the server; an unknown event type answers 1
    @Override
    public final void showPrompt(String event, String text) {
        EventType type;
        try {
            type = EventType.valueOf(event);
        } catch (IllegalArgumentException ex) {
            logger.error("Неизвестное событие " + event);
            handler.showInfo(1, "sendevent");
            return;
        }
        clientInterface.enqueueEvent(new Event(type, text));
        handler.showInfo(0, "sendevent");
    }

    // textinfo: the text of resources/info/<name>, empty when there is none; as the info screen,
    // only files inside that folder are read
    @Override
    public final void showErrorText(String fileName) {
        String text = null;
        File folder = PathUtils.getFilePath("resources/info");
        File file = new File(folder, fileName);
        try {
            if (file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) && file.isFile())
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.error("Ошибка чтения " + file, ex);
        }
        handler.showText(text);
    }

    // begin
    @Override
    public final void showScreen(int idService) {
        if (changeState(ConnectorState.begin))
            handler.showErrorInfo(new ServiceError(0, idService));
    }

    // reinit
    @Override
    public final void hideScreen(int idService) {
        if (changeState(ConnectorState.reinit))
            handler.hideErrorInfo(new ServiceError(0, idService));
    }

    // cancel: the acceptors stop; the money taken stays in the session for the next start.
    // Returns the result sent back, 0 when the session was cancelled.
    @Override
    public final int getStatus(int code) {
        if (!changeState(ConnectorState.cancel)) {
            handler.showResult(code, 1);
            return 1;
        }
        cash.disable();
        handler.showResult(code, 0);
        return 0;
    }

    // a request that is unknown or failed to parse
    @Override
    public final void finish() {
        handler.showStatus(ERROR_CODE, "Request failed");
    }

    // the steps of a stack-out collection, sent when the cassette is taken out
    @Override
    public final void showLayout(int password, int cash, int coin, int report, int menu) {
        handler.showLimits(password, cash, coin, report, menu);
    }

    // collectorpassword: 0 when it is the point's or a server user's collector password
    @Override
    public final void showNotice(String password) {
        boolean ok = password != null && (CollectorPasswordCheck.checkPointPassword(password)
                || CollectorPasswordCheck.findUserByPassword(password) != null);
        handler.showInfo(ok ? 0 : 1, "collectorpassword");
    }

    // stackoutcompletion: the steps in the order of the layout, 1 bill acceptor, 2 coin
    // acceptor, 3 Z report (answered when the report is done), 4 main menu
    @Override
    public final void showProgress(int step) {
        switch (step) {
            case 1:
            case 2:
                MoneyCollector collector = step == 1 ? cashCollector : coinCollector;
                if (collector == null) {
                    handler.showInfo(1, "stackoutcompletion");
                    return;
                }
                collector.collectFromHardware();
                break;
            case 3:
                context.getPrinterQueue().enqueueReport(new ReportRequest(KkmOperation.FormReportZ, new PrintQueueCallback(cash)));
                return;
            case 4:
                context.returnToMainMenu();
                break;
            default:
                handler.showInfo(1, "stackoutcompletion");
                return;
        }
        handler.showInfo(0, "stackoutcompletion");
    }

    // checkdisp
    @Override
    public final void stop() {
        handler.setVisible(false);
    }

    @Override
    public final void start() {
        notServed("continuepayment");
    }

    @Override
    public final void showAmount(long idOperation, String pin) {
        notServed("checkcopy");
    }

    @Override
    public final void showCode(int distribute) {
        notServed("candistribute");
    }

    @Override
    public final void showFields(int idService, Map<String, String> data) {
        notServed("online");
    }

    @Override
    public final void showForm(String login, String password, String button, Map<String, String> params) {
        notServed("servicemenu");
    }

    // mobileservice: the menu's mobile operator service of the number (null when none serves it)
    @Override
    public final void showMessageBox(String number) {
        handler.selectItem(MobileCapacities.getInstance().findProvider(number));
    }

    @Override
    public final void showParams(String templateName, Map<String, Object> data) {
        notServed("printcustom");
    }

    @Override
    public final void showPayments(PaymentRequest2 paymentRequest) {
        notServed("payment");
    }

    @Override
    public final void showServiceOptions(int idService, int sum, List<InputElement> items, boolean inverse, boolean fromIn) {
        notServed("commissionCalc");
    }

    @Override
    public final void showServices(int idService, int simple, List<InputElement> items) {
        notServed("commission");
    }

    // setmodule: the type of the module the client shows (Module.TYPE_*), given to the listeners
    // that the kiosk's module store feeds: a restart or update waits for the main menu
    @Override
    public final void showStep(int module) {
        SafeReboot.getInstance().onChange(module);
        CurrentModuleTypeStore.getInstance().onChange(module);
    }

    @Override
    public final void showSum(Sum sum) {
        notServed("cardpayment");
    }

    @Override
    public final void showSummary(PaymentRequest2 paymentRequest) {
        notServed("demandrequest");
    }

    @Override
    public final void showTitle(String pincode) {
        notServed("cbcactivate");
    }

    @Override
    public final void showTotal(Sum total) {
        notServed("setsumpurchase");
    }

    // onlinerequest: the provider's online request through the server link
    @Override
    public final void sendRequest(RequestData data) {
        try {
            handler.sendDataRequest(new RequestConnector(clientInterface).request(data));
        } catch (ConnectorException ex) {
            logger.error("Ошибка онлайн-запроса " + data, ex);
            handler.showStatus(ERROR_CODE, ex.getMessage());
        }
    }

    @Override
    public final void refresh() {
        notServed("smsnotificationinfo");
    }

    @Override
    public final void setEnabled(boolean enabled) {
        notServed("smsnotificationswitch");
    }

    @Override
    public final void setRetryable(boolean saveChange, Integer distribute) {
        notServed("finish");
    }

    @Override
    public final void showError(int version) {
        notServed("refs");
    }

    /**
     * The session's money: the keeper listener and the print queue callback answer the client
     * through it.
     */
    final class CashHandler {
        final HtmlController owner = HtmlController.this;

        /**
         * Stops the acceptors; what they took is kept as the session's keeper.
         */
        final void disable() {
            if (ru.torteza.cash.control.CashManager.getInstance() == null)
                return;
            Keeper keeper = ru.torteza.cash.control.CashManager.getInstance().disable();
            if (keeper != null && !keeper.getSum().isEmpty())
                Session.getInstance().setCurrentKeeper(keeper);
        }

        /**
         * Sends the money taken so far; with no commission worked out yet all of it goes to the
         * payment.
         */
        final void updateKeeperState() {
            Keeper keeper = Session.getInstance().getCurrentKeeper();
            Sum income = keeper == null ? new Sum() : keeper.getSum();
            handler.showCardForm(true, income.toString(), income.toString(), "0", "0",
                    income.getBasicSum(), income.getBasicSum(), 0, 0, 0);
        }
    }
}
