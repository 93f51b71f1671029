package ru.torteza.app.html;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.html.connector.ConnectorReporter;
import ru.torteza.app.html.connector.RequestDispatcher;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.ConnectorCallback;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentItem;
import ru.torteza.app.html.connector.model.PaymentRequest2;
import ru.torteza.app.html.connector.model.ResultCallback;
import ru.torteza.app.html.connector.model.ServiceError;
import ru.torteza.app.html.connector.utils.CommissionRenderException;
import ru.torteza.app.html.connector.utils.CommissionRenderer;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.application.CurrentModuleTypeStore;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.utils.SmsSuccessVerifier;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.present.PresentDispenser;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.e.CardPaymentModule;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.PrintDispatcher;
import ru.torteza.module.input.advanced.RequestConnector;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.module.payment.PaymentCalculator;
import ru.torteza.module.receipt.OperationPrinter;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.AccessControl;
import ru.torteza.system.util.CollectorPasswordCheck;
import ru.torteza.system.util.PathUtils;

/**
 * The HTML front end's handlers: RequestDispatcher turns each WebSocket request into one call
 * here, and the answers go back through handler (a ConnectorReporter on the same server). The
 * session state is kept by a ConnectorStateController. The service-menu side (collector password,
 * stack-out steps, the collection layout), the session state, log and event requests, the module
 * type, the mobile operator lookup, the providers' online requests and checks, and the payment
 * itself (commission, pack, acceptors, cash-back cards, SMS notice, operation, receipt, check
 * copy, custom prints, demands), the card payment and the service menu's buttons are served
 * through the kiosk's own classes. The requests whose work no code here shows (refs,
 * candistribute) are answered with an error (code 0x8888).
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
    /** The open payment's environment (menu item, allowed notes and coins, references) and sums. */
    private Environment environment;
    private PaymentCalculator calculator;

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

    final void shutdown() {
        states.shutdown();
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

    /**
     * The menu item of the service; null (answered with an error) when the menu has none.
     */
    private MenuItem menuItem(int idService) {
        MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(idService);
        MenuUtils.processMenu(visitor);
        if (visitor.getMenuItem() == null)
            handler.showStatus(ERROR_CODE, "Service " + idService + " is not in the menu");
        return visitor.getMenuItem();
    }

    /**
     * The commission for the data: a personal one for a number in it first, else the menu item's,
     * as the kiosk's input modules choose.
     */
    private static Commission commission(MenuItem item, Map<String, Object> data) {
        Commission personal = ProviderVerifier.findPersonalCommission(data, item.getService().getId(),
                item.getService().getServiceTypeId());
        return personal != null ? personal : item.getCommission();
    }

    /**
     * False (answered with an error) when no payment is open.
     */
    private boolean paying() {
        if (calculator == null)
            handler.showStatus(ERROR_CODE, "No payment is open");
        return calculator != null;
    }

    // the acceptors' limit: the service's max input sum, else its max sum (as the payment module)
    private static Sum maxInputSum(Service service) {
        return service.getMaxInputSum() == null || service.getMaxInputSum().isEmpty() ? service.getMaxSum()
                : service.getMaxInputSum();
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
        calculator = null;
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

    // checkdisp: whether the variant's dispenser (the present dispenser) is there and answered its
    // normal state (207) last
    @Override
    public final void stop() {
        PresentDispenser dispenser = PresentDispenser.getInstance();
        handler.setVisible(dispenser != null && dispenser.getStatus() == 207);
    }

    // continuepayment: the acceptors take money for the open payment, up to its max input sum and
    // only the notes and coins its menu item allows; the money left in the session comes first.
    // Each change is answered with the cash state (SessionKeeperListener).
    @Override
    public final void start() {
        if (!paying())
            return;
        ru.torteza.cash.control.CashManager.getInstance().enable(Session.getInstance().getCurrentKeeper(),
                maxInputSum(Session.getInstance().getPack().getService()), environment.getAllowedNotes(),
                environment.getAllowedCoins(), new SessionKeeperListener(cash), 65535, false);
    }

    // checkcopy: the server's copy of the operation is printed, marked as a copy, as the kiosk's
    // check copy module does; 0 when it went to the printer, 1 when the server gave none
    @Override
    public final void showAmount(long idOperation, String pin) {
        Operation copy = null;
        try {
            copy = clientInterface.checkCopy(idOperation, pin);
        } catch (ru.torteza.srv.connector.ConnectorException ex) {
            logger.error("Ошибка запроса копии чека " + idOperation, ex);
        }
        if (copy != null) {
            copy.setCopy(true);
            context.getPrinterQueue().enqueue(copy);
        }
        handler.showInfo(copy == null ? 1 : 0, "checkcopy");
    }

    @Override
    public final void showCode(int distribute) {
        notServed("candistribute");
    }

    // online: the details are checked with the provider through the server link, as the kiosk's
    // online check does; the answer carries the result and the data the provider gave
    @Override
    public final void showFields(int idService, Map<String, String> data) {
        MenuItem item = menuItem(idService);
        if (item == null)
            return;
        Map<String, InputElement> form = new LinkedHashMap<>();
        data.forEach((key, value) -> form.put(key, new InputElement(key, key, value)));
        try {
            handler.showVerification(idService, clientInterface.verify(item.getService(), form));
        } catch (ru.torteza.srv.connector.ConnectorException ex) {
            logger.error("Ошибка онлайн-проверки услуги " + idService, ex);
            handler.showStatus(ERROR_CODE, ex.getMessage());
        }
    }

    // the service menu's buttons (lower case, as the client's button comes) served here: the name in
    // the access list and the tabs that show the button
    private static final Map<String, String[]> MENU_BUTTONS = Map.of(
            "cashmoneycollection", new String[] {"cashMoneyCollection", "main", "cash"},
            "coinmoneycollection", new String[] {"coinMoneyCollection", "main", "cash"},
            "testprinter", new String[] {"testPrinter", "main"},
            "testnetwork", new String[] {"testNetwork", "main"},
            "checkbalance", new String[] {"checkBalance", "main"});

    // servicemenu: the Swing service menu's login (a server user of the references by login and the
    // MD5 of the password, with an access list) and one of its buttons, allowed when the user's access
    // names it on a tab that shows it, as the menu enables its buttons. The button's work is the menu's:
    // a collection (the sum collected), the printer test (the test slip queued), the network test (the
    // server's ping), the balance (the user's balance on the server). Answered ServiceMenu with the
    // button and {"refused":true} or {"refused":false, "result":0 done or 1 failed, ...}; param1..4 are
    // not read (no code shows what they carry).
    @Override
    public final void showForm(String login, String password, String button, Map<String, String> params) {
        ServerUser user = login == null || password == null ? null : AccessControl.authenticate(login, password);
        String[] allowed = MENU_BUTTONS.get(button);
        boolean access = false;
        for (int i = 1; allowed != null && i < allowed.length; i++)
            access |= AccessControl.hasButtonAccess(user, allowed[i], allowed[0]);
        JSONObject result = new JSONObject().put("refused", !access);
        if (!access) {
            logger.info("Сервисное меню: отказ в доступе к " + button + " для " + login);
            handler.sendJson(button, result);
            return;
        }
        clientInterface.enqueueEvent(new Event(EventType.ServiceMenuLogin, "login=" + user.getLogin() + ",fio=" + user.getFio()));
        int code = 0;
        try {
            switch (allowed[0]) {
                case "cashMoneyCollection":
                case "coinMoneyCollection":
                    MoneyCollector collector = "cashMoneyCollection".equals(allowed[0]) ? cashCollector : coinCollector;
                    if (collector == null) {
                        code = 1;
                        break;
                    }
                    result.put("sum", collector.getCashBox().getKeeper().getSum().getBasicSum());
                    collector.collectPerson(user);
                    break;
                case "testPrinter":
                    context.getPrinterQueue().enqueueMoneyCollection(new MoneyCollection(-1, new Keeper(), DeviceClass.CashAcceptor, null, user));
                    break;
                case "testNetwork":
                    clientInterface.ping();
                    break;
                default:
                    result.put("balance", clientInterface.getBalance(user.getId()));
            }
        } catch (ru.torteza.srv.connector.ConnectorException ex) {
            logger.error("Сервисное меню: ошибка " + button, ex);
            code = 1;
            result.put("message", String.valueOf(ex.getMessage()));
        }
        handler.sendJson(button, result.put("result", code));
    }

    // mobileservice: the menu's mobile operator service of the number (null when none serves it)
    @Override
    public final void showMessageBox(String number) {
        handler.selectItem(MobileCapacities.getInstance().findProvider(number));
    }

    // printcustom: the client's data printed on the named template, as the scenarios' print action
    @Override
    public final void showParams(String templateName, Map<String, Object> data) {
        new PrintDispatcher(context.getPrinterQueue()).handle(templateName, data);
        handler.showInfo(0, "printcustom");
    }

    // payment: opens the payment as the kiosk's input modules do: a new session pack (the money
    // left in the session is its keeper) with the service, the commission for the first part's
    // data and one payment a part (its sum, if any, is the part's operation sum); the SMS notice is
    // chosen when the payment module would choose it. The answer says whether the details are to be
    // confirmed (the service's flag) and whether the purchase sum is still to come (no part has one).
    @Override
    public final void showPayments(PaymentRequest2 paymentRequest) {
        MenuItem item = menuItem(paymentRequest.getIdService());
        if (item == null || !changeState(ConnectorState.payment))
            return;
        environment = PaymentOperations.buildEnvironment(item, PaymentHelper.getLocale(),
                (TerminalStateRegistry.getState().getFlags() & 1) > 0, null, null, null, null, null, null, null, null,
                null, null);
        Pack pack = Session.getInstance().getPack();
        for (PaymentItem part : paymentRequest.getPayments()) {
            Payment payment = new Payment();
            payment.setData(StoreHelper.convertObj(part.getData()));
            payment.setOperationSum(part.getSum().isEmpty() ? null : part.getSum());
            pack.getPayments().add(payment);
        }
        pack.setService(item.getService());
        pack.setCommission(commission(item, pack.getPayments().get(0).getData()));
        pack.setPersonalComm(pack.getCommission() != item.getCommission());
        pack.setSumDistributionType(paymentRequest.getDistributionType());
        pack.setOperationSum(paymentRequest.getTotal().isEmpty() ? null : paymentRequest.getTotal());
        Session.getInstance().setPack(pack);
        Service service = item.getService();
        calculator = new PaymentCalculator(service, pack.getCommission(),
                service.getMinSum() == null ? new Sum() : service.getMinSum(), service.getMaxSum(),
                pack.getOperationSum(), environment.getDateOfStartPayment(), PackPayments.getOperationSums(pack),
                item.isIgnoreMinMaxCommission(), pack.getProviderFee());
        if (SmsSuccessVerifier.isEnabled(service, environment.getPoint(), pack.getPayments().get(0).getData())
                && SmsSuccessVerifier.isSelected(service, pack.getCommission(), environment.getPoint()))
            calculator.setSmsSum(SmsSuccessVerifier.getSmsCost(environment.getPoint()));
        handler.setFlags(service.isShowConfirm(), pack.getOperationSum() == null);
    }

    // commissionCalc: the sums of a payment of the service as the kiosk's calculator gives them:
    // for the sum paid in (its commission, what goes out, the change; the sum is counted as the
    // payout module counts a change it pays on), or with inverse for the sum that is to go out
    // (what must be paid in). The sum is in hundredths. fromin is not read: no code shows what it
    // changes.
    @Override
    public final void showServiceOptions(int idService, int sum, List<InputElement> items, boolean inverse, boolean fromIn) {
        MenuItem item = menuItem(idService);
        if (item == null)
            return;
        Service service = item.getService();
        Commission commission = commission(item, items == null ? null : StoreHelper.convertObj(items));
        Keeper in = new Keeper();
        in.addPayback(new Sum(sum), false);
        handler.showCommission(inverse
                ? CommissionCalculator.calcSimpleResult(new Sum(sum), commission, service.getMinComm(),
                        service.getCommission(), item.isIgnoreMinMaxCommission())
                : CommissionCalculator.resolvePayment(in.getSum(), in, commission, service.getMinComm(),
                        service.getCommission(), null, service.getMaxSum(), null, new Date(), "CASH",
                        item.isIgnoreMinMaxCommission(), null, null));
    }

    // commission: the commission for the data rendered on the commission template (simple or
    // common, resources/comm)
    @Override
    public final void showServices(int idService, int simple, List<InputElement> items) {
        MenuItem item = menuItem(idService);
        if (item == null)
            return;
        try {
            handler.showLink(CommissionRenderer.render(simple != 0 ? CommissionRenderer.SIMPLE_TEMPLATE
                    : CommissionRenderer.COMMON_TEMPLATE, commission(item, items == null ? null : StoreHelper.convertObj(items))));
        } catch (CommissionRenderException ex) {
            logger.error("Ошибка вывода комиссии услуги " + idService, ex);
            handler.showStatus(ERROR_CODE, ex.getMessage());
        }
    }

    // setmodule: the type of the module the client shows (Module.TYPE_*), given to the listeners
    // that the kiosk's module store feeds: a restart or update waits for the main menu
    @Override
    public final void showStep(int module) {
        SafeReboot.getInstance().onChange(module);
        CurrentModuleTypeStore.getInstance().onChange(module);
    }

    // cardpayment: the open payment paid by a bank card as the kiosk's card payment module pays it: a
    // session of the card module (the interface events answer cmevent with the event's place in
    // UserInterfaceEvent and its name, the PIN edits pinedit), the card read (an IIN card pays from
    // BANKCARD, another from BANKCARD_OTHER, if the service takes it), the request's sum (none: the
    // parts' sums) with its commission charged. An approved purchase joins the session's money as a
    // cashless sum with the card's data in the payment and is finished at once as the module hands it
    // to processing (answered as finish: process and checknumber); otherwise the session is closed,
    // the payment stays open and the answer is onlyresultcode with the CardModuleError's place.
    @Override
    public final void showSum(Sum sum) {
        if (!paying())
            return;
        Pack pack = Session.getInstance().getPack();
        Sum opr = sum != null ? sum : PackPayments.totalOperationSum(pack);
        CardModuleStore store = CardModuleStore.getInstance();
        CardEvents card = new CardEvents(opr);
        CardModule session = null;
        try {
            store.updateTerminalAddress(environment.getPoint());
            session = store.getSession();
            if (session != null)
                store.setUserInterfaceListener(card);
            else
                session = store.openSession(card);
        } catch (Exception ex) {
            logger.error("Ошибка открытия сессии карт-модуля", ex);
        }
        if (session == null || store.isNeedReverse() || opr == null) {
            card.onError(CardModuleError.ERROR_MODULE, null, null);
            return;
        }
        CardModule cardModule = session;
        session.getCardData(new CardModuleCardDataListener() {
            @Override
            public void onCardData(CardData cd) {
                List<String> sources = pack.getService().getPaymentSources();
                if (sources != null && !sources.contains(cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER")) {
                    card.onError(CardModuleError.ERROR_NOT_SUPPORTED, null, null);
                    return;
                }
                pack.setFixedSum(true);
                card.income = CommissionCalculator.calcRatedCommission(opr, 1.0, pack.getCommission(),
                        pack.getService().getMinComm(), pack.getService().getCommission(),
                        environment.getDateOfStartPayment(), cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER",
                        environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
                Map<String, String> properties = pack.getService().getProperties();
                cardModule.purchase(new FinanceOperation(StoreHelper.convertDep(PackPayments.getFirstPaymentData(pack)),
                        card.income.getBasicSum(), card.income.sub(opr).getBasicSum(), null, properties.get("mcc"),
                        properties.get(properties.get("merchant-id") == null ? "vendor" : "merchant-id")), card);
            }

            @Override
            public void onError(CardModuleError error, String text) {
                card.onError(error, text, null);
            }
        });
    }

    // demandrequest: the client's details go to the server as a demand for the service, as the
    // kiosk's form module sends one ("key=value;" for each field of each part)
    @Override
    public final void showSummary(PaymentRequest2 paymentRequest) {
        if (!changeState(ConnectorState.demand))
            return;
        StringBuilder text = new StringBuilder();
        for (PaymentItem part : paymentRequest.getPayments())
            for (InputElement element : part.getData())
                text.append(element.getKey()).append('=').append(element.getValue()).append(';');
        clientInterface.enqueueDemand(new Demand(SequenceManager.nextValue("question"),
                (short) paymentRequest.getIdService(), text.toString()));
        handler.showInfo(0, "demandrequest");
    }

    // cbcactivate: the cash-back card of the PIN code is activated through the server link for what
    // the payment may still take in; its rest joins the session's money and the acceptors go on,
    // as the kiosk's payment module does. The answer is the activation's result code (0 done).
    @Override
    public final void showTitle(String pincode) {
        if (!paying() || !changeState(ConnectorState.cbcactivate))
            return;
        cash.disable();
        Keeper keeper = currentKeeper();
        ActivationResult result = null;
        try {
            result = clientInterface.acivateCashBackCard(pincode, new Sum(),
                    maxInputSum(Session.getInstance().getPack().getService()).sub(keeper.getSum()),
                    SequenceManager.nextValue("cbcard"));
        } catch (ru.torteza.srv.connector.ConnectorException ex) {
            logger.error("Ошибка активации карты", ex);
        }
        ActivationResultType type = result == null ? ActivationResultType.ErrNetwork : result.getError();
        if (type == ActivationResultType.Ok) {
            CashBackCard card = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
            card.setNominal(result.getRest());
            card.setRef(result.getIdOperation());
            keeper.addCashBackCard(card);
        }
        Session.getInstance().setCurrentKeeper(keeper);
        start();
        handler.showInfo(type.getCode(), "cbcactivate");
    }

    // setsumpurchase: the purchase sum of the open payment (a negative sum: none, any sum is paid),
    // as the kiosk's sum fields set it; the answer is the sum to pay in for it, its commission in
    // (the payment module's required sum), empty with no purchase sum
    @Override
    public final void showTotal(Sum total) {
        if (!paying())
            return;
        Pack pack = Session.getInstance().getPack();
        pack.setOperationSum(total);
        if (pack.getPayments().size() == 1)
            pack.getPayments().get(0).setOperationSum(total);
        Session.getInstance().flush();
        calculator.setOperationSum(total);
        Sum required = PaymentCalculator.calculateFromPack(pack, total, pack.getCommission(), pack.getService(),
                environment.getDateOfStartPayment(), environment.getMenuItem().isIgnoreMinMaxCommission(),
                pack.getService().getMinSum(), pack.getProviderFee());
        handler.showHeader(required == null ? "" : required.toString());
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

    // smsnotificationinfo: whether the open payment offers the SMS notice of its success, whether
    // it is chosen, its cost and the point's notice type, as the kiosk's payment module decides
    @Override
    public final void refresh() {
        if (!paying())
            return;
        Pack pack = Session.getInstance().getPack();
        handler.showConfirm(SmsSuccessVerifier.isEnabled(pack.getService(), environment.getPoint(),
                pack.getPayments().get(0).getData()), calculator.getSmsSum() != null,
                SmsSuccessVerifier.getSmsCost(environment.getPoint()),
                SmsSuccessVerifier.getNotificationType(environment.getPoint()));
    }

    // smsnotificationswitch: the client's choice of the SMS notice; its cost joins the payment's
    // sums (as the payment module's check box), answered as smsnotificationinfo and the cash state
    @Override
    public final void setEnabled(boolean enabled) {
        if (!paying())
            return;
        calculator.setSmsSum(enabled ? SmsSuccessVerifier.getSmsCost(environment.getPoint()) : null);
        refresh();
        cash.updateKeeperState();
    }

    // finish: the acceptors stop and the money taken pays the open payment as the payment module
    // shares it (one part takes the out sum, several share it); the operation is built, processed
    // through the server link (a refused or failed one is cancelled and queued, as the processing
    // module does) and its receipt queued for the printer. With saveChange the change stays in the
    // session for the next payment. The answer is the process result (0 paid) with the change,
    // then the check number. distribute is not read: no code shows what it chooses.
    @Override
    public final void setRetryable(boolean saveChange, Integer distribute) {
        ConnectorState before = states.getState();
        if (!paying() || !changeState(ConnectorState.finish))
            return;
        cash.disable();
        Pack pack = Session.getInstance().getPack();
        Keeper keeper = currentKeeper();
        if (keeper.getSum().isEmpty()) {
            // nothing paid in: no operation, as the payment module makes none of an empty keeper;
            // the payment stays open (and in its state) for the money still to come
            states.rollbackState(before);
            handler.showStatus(ERROR_CODE, "Nothing is paid in");
            return;
        }
        SumResult result = calculator.calculate(keeper);
        pack.setKeeper(keeper);
        if (pack.getPayments().size() == 1)
            pack.getPayments().get(0).setSumOut(result.getOut());
        else
            PackPayments.distributeSum(pack, result);
        pack.setSumResult(result);
        process(pack, keeper, saveChange);
    }

    // the session's money so far (an empty keeper before any)
    private static Keeper currentKeeper() {
        Keeper keeper = Session.getInstance().getCurrentKeeper();
        return keeper == null ? new Keeper() : keeper;
    }

    // the paid pack's operation built, processed and printed; answered process and checknumber
    private void process(Pack pack, Keeper keeper, boolean saveChange) {
        SumResult result = pack.getSumResult();
        // several parts with a sum out go as one group operation, queued and taken as paid, as the
        // processing module sends them
        boolean group = pack.getPayments().size() > 1 && !result.getOut().isEmpty();
        Operation operation = group ? PaymentOperations.buildGroupOperation(pack, environment)
                : PaymentOperations.buildOperation(pack, environment, context);
        boolean paid = group;
        try {
            if (group)
                clientInterface.enqueueGroupOperation((GroupOperation) operation);
            else
                paid = clientInterface.process(operation).getType() == ProcessingResultType.Ok;
        } catch (ru.torteza.srv.connector.ConnectorException ex) {
            logger.error("Ошибка проведения платежа", ex);
        }
        if (!paid) {
            ru.torteza.system.util.OperationUtil.resetOperation(operation);
            operation.setLastProcess(System.currentTimeMillis() - 1000L * 60 * 4);
            try {
                clientInterface.process(operation);
            } catch (ru.torteza.srv.connector.ConnectorException ex) {
                logger.error("Ошибка сохранения платежа", ex);
            }
        }
        Sum change = operation.getSumResult().getChange();
        Keeper rest = null;
        if (saveChange && !change.isEmpty()) {
            rest = new Keeper();
            rest.addPayback(change, keeper.isProtected());
        }
        Session.getInstance().setChangeDate(rest == null ? null : operation.getDate());
        Session.getInstance().setLastPayment(operation);
        Session.getInstance().setLastPack(pack);
        Session.getInstance().setCurrentKeeper(rest);
        if (group) {
            // a receipt a part, or one with the parts' commission, as the receipt module prints a group
            GroupOperation printed = (GroupOperation) OperationPrinter.localize(new GroupOperation(operation), environment.getLocale());
            for (Operation op : pack.isPrintByOne() ? List.of(OperationPrinter.withChildCommission(printed))
                    : OperationPrinter.splitOperations(printed))
                context.getPrinterQueue().enqueue(op);
        } else
            context.getPrinterQueue().enqueue(OperationPrinter.localize(new Operation(operation), environment.getLocale()));
        calculator = null;
        handler.showAmountValue(paid ? 0 : 1, change);
        handler.showCode(operation.getCheckNumber());
    }

    @Override
    public final void showError(int version) {
        notServed("refs");
    }

    /**
     * The card payment's screen: the card module's interface events and PIN edits go to the client,
     * each event is confirmed at once (nothing is asked of the client: item choices, forms and
     * dialogs are cancelled), and the purchase's result joins the open payment as the card payment
     * module joins it.
     */
    final class CardEvents implements UserInterfaceEventListener, CardModuleResultListener<OperationPurchaseResult> {
        private final Sum outcome;
        /** What the card is charged: the sum and its commission. */
        Sum income;

        CardEvents(Sum outcome) {
            this.outcome = outcome;
        }

        @Override
        public void onEvent(UserInterfaceEvent event, Runnable after) {
            handler.showTagged(event.ordinal(), event.name());
            PaymentHelper.runIfPresent(after);
        }

        @Override
        public void onPinEdit(String mask) {
            handler.showDetails(mask);
        }

        @Override
        public void onSelectItem(String title, Map<String, Object> list, SelectItemListener listener) {
            listener.onCancel();
        }

        @Override
        public void onInputForm(String form, Map<String, String> data, InputFormListener listener) {
            listener.onCancel();
        }

        @Override
        public void onCashRequire(boolean iinCard, AccountInfo acc, CashRequireListener listener) {
        }

        @Override
        public void onBalance(OperationBalanceResult balance, CardInfo ci, Runnable after) {
            PaymentHelper.runIfPresent(after);
        }

        @Override
        public void onDialog(String dialog, String message, Map<String, Object> buttons,
                ru.torteza.cards.v2.module.DialogListener listener) {
            listener.onResult(-2);
        }

        @Override
        public void onResult(OperationPurchaseResult result, CardInfo ci) {
            logger.info("Карта: оплачено " + income);
            cash.disable();
            Pack pack = Session.getInstance().getPack();
            Keeper keeper = currentKeeper();
            keeper.addPayback(income, false);
            ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(income);
            SumResult sr = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), outcome, outcome,
                    income.sub(outcome), keeper.getSum().sub(income), pack.getProviderFee(), null);
            pack.setSumResult(sr);
            if (pack.getPayments().size() > 1)
                PackPayments.distributeSum(pack, sr);
            else
                pack.getPayments().get(0).setSumOut(outcome);
            for (Payment payment : pack.getPayments())
                CardPaymentModule.putPurchaseResult(payment.getData(), result, ci, environment.getLocale());
            pack.setKeeper(keeper);
            pack.setPaymentTool(ci.isIinCard() ? 2 : 3);
            CashlessData cashless = new CashlessData(ci.getPan(), ci.getCardholderName() == null ? "-" : ci.getCardholderName(),
                    Integer.toString(environment.getPoint().getId()), "", "", "", result.getRrn(), result.getAuthIdentResponse());
            cashless.setRawCheque(ci.getRawCheque());
            pack.setCashlessData(cashless);
            if (!PaymentHelper.isRevertCardEnabled())
                CardModuleStore.getInstance().closeSessionQuietly(true);
            if (changeState(ConnectorState.finish))
                process(pack, keeper, false);
        }

        @Override
        public void onError(CardModuleError error, String text, CardInfo ci) {
            logger.info("Карта: " + error + ", " + text);
            CardModuleStore.getInstance().closeSessionQuietly(false);
            CardModuleStore.getInstance().revertLast();
            handler.showInfo(error.ordinal(), "cardpayment");
        }

        @Override
        public void onCardData(CardData cd) {
        }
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
         * Sends the money taken so far with the open payment's sums for it (paying is enabled once
         * the out sum reaches the minimum); with no payment open all of it goes out.
         */
        final void updateKeeperState() {
            Keeper keeper = Session.getInstance().getCurrentKeeper();
            Sum income = keeper == null ? new Sum() : keeper.getSum();
            PaymentCalculator sums = calculator;
            if (sums == null) {
                handler.showCardForm(true, income.toString(), income.toString(), "0", "0",
                        income.getBasicSum(), income.getBasicSum(), 0, 0, 0);
                return;
            }
            SumResult r = sums.calculate(keeper == null ? new Keeper() : keeper);
            handler.showCardForm(sums.isOutEnough(r), income.toString(), r.getOut().toString(),
                    r.getCommission().toString(), r.getChange().toString(), income.getBasicSum(),
                    r.getOut().getBasicSum(), r.getCommission().getBasicSum(), r.getChange().getBasicSum(),
                    r.getCommService() == null ? 0 : r.getCommService().getBasicSum());
        }
    }
}
