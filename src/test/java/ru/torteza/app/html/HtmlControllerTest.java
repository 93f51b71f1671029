/*
 * Drives HtmlController end to end through a RequestDispatcher fed JSON text messages, as a
 * browser page would, and reads the answers back from the gui log4j logger. Each test first builds
 * a kiosk in its temporary folder: service 7 with a 10% commission in the menu, an SMS
 * notification profile costing 500, and cash and coin boxes kept in files. It also sets up a
 * queued server link over StubConnector and a proxy print queue that records what is enqueued.
 * Assertions look at the last answer of a given kind, the operations left in the queue store and
 * the printed objects.
 */
package ru.torteza.app.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.html.connector.RequestDispatcher;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashDeviceManager;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.conf.ConnectorConfiguration;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.connector.stub.Connector;
import ru.torteza.cards.v2.module.CardApplication;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CardModuleManagerFactory;
import ru.torteza.cards.v2.module.CardPurchaseTest.SwipedCard;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.NotificationProfile;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.system.util.AccessControl;

class HtmlControllerTest {
    // The answers are logged by the reporter (no client is connected to the server).
    private final StringWriter answers = new StringWriter();
    /**
     * PatternLayout %m%n writes each logged message alone on its own line, which answer() relies
     * on when it splits by newline.
     */
    private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), answers);
    private final Logger gui = Logger.getLogger("gui");
    /**
     * The gui logger's level before the test, restored afterwards.
     */
    private Level level;

    @BeforeEach
    void readAnswers() {
        // The logger is lowered to DEBUG so answers logged at DEBUG or above reach the appender;
        // the old level is kept for stopReading.
        level = gui.getLevel();
        gui.addAppender(appender);
        gui.setLevel(Level.DEBUG);
    }

    @AfterEach
    void stopReading() {
        // Log4j loggers are global to the JVM, so the appender is detached and the level restored
        // after each test.
        gui.removeAppender(appender);
        gui.setLevel(level);
    }

    // A kiosk with service 7 (10% on top) in its menu, the stand-in server link, a print queue
    // that keeps what it is given and acceptors that hold what the session left.
    private final List<Object> printed = new ArrayList<>();
    /**
     * Recreated by every kiosk call over a file in that test's folder, so operations and demands
     * from earlier tests are not seen.
     */
    private QueueStore queue;
    /**
     * The dispatcher each test sends its messages to; also rebuilt by kiosk.
     */
    private RequestDispatcher client;
    /**
     * Used both in the kiosk menu and as the reference in the calculator checks; the tests expect,
     * for example, 1100 commission on 11000 and 1000 on a 10000 purchase.
     */
    private final Commission tenPercent = new Commission(1, "10%", CommissionType.Direct, 10);

    private void kiosk(Path dir) throws Exception {
        // ReferenceManager and CashManager are process-wide and are overwritten on every call, so
        // each test gets its own menu, point and cash boxes.
        System.setProperty("terminal.dir", dir.toString());
        Service service = new Service(7);
        service.setMinSum(new Sum(1000));
        service.setMaxSum(new Sum(1500000));
        MenuItem item = new MenuItem();
        item.setService(service);
        item.setCommission(tenPercent);
        ServiceType group = new ServiceType("group");
        group.setMenuItems(new MenuItem[] {item});
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[] {group});
        Point point = new Point();
        point.setAttributes(new HashMap<>());
        // An SMS profile of type 2 costing 500; the payment tests expect it selected by default
        // and its 500 added to the commission.
        NotificationProfile sms = new NotificationProfile();
        sms.setType((short) 2);
        sms.setCost(500);
        point.setNotificationProfile(sms);
        ReferenceManager.getInstance().setMenu(menu);
        ReferenceManager.getInstance().setPoint(point);
        ReferenceManager.getInstance().setDealer(new Dealer());
        // An engine is installed only when getState throws IllegalStateException, so a state
        // engine left by an earlier test is reused.
        try {
            TerminalStateRegistry.getState();
        } catch (IllegalStateException none) {
            TerminalStateRegistry.setEngine(() -> new TerminalState(0, 0));
        }
        // Note and coin acceptor boxes are kept in files inside the test folder; the third device
        // is null.
        CashManager.setInstance(new CashDeviceManager(new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor),
                new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor), null));
        queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        // Server requests go to StubConnector, and operations and demands land in queue, where the
        // tests read them back.
        QueuedServerConnector server = new QueuedServerConnector(new StubConnector(), queue, false);
        // The print queue proxy records the first argument of any method whose name starts with
        // enqueue and returns null for all calls. printed therefore holds receipts, custom slips
        // and collection slips in call order.
        PrintQueue printer = (PrintQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintQueue.class}, (p, m, a) -> {
                    if (m.getName().startsWith("enqueue"))
                        printed.add(a[0]);
                    return null;
                });
        // The context answers only getPrinterQueue; every other method returns null.
        AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> m.getName().equals("getPrinterQueue") ? printer : null);
        // The controller gets the global WebSocket server, which has no client here, so its
        // answers show up only in the log.
        client = new RequestDispatcher(new HtmlController(context, WebSocketServer.getInstance(), server));
    }

    // the last answer of the kind sent to the client
    private JSONObject answer(String what) {
        JSONObject found = null;
        for (String line : answers.toString().split("\n")) {
            try {
                // A log line may carry text before the JSON, so parsing starts at the first brace.
                // A line with no brace gives -1, clamped to 0, and any line that is not JSON is
                // skipped by the catch.
                JSONObject o = new JSONObject(line.substring(Math.max(0, line.indexOf('{'))));
                // Later matches overwrite earlier ones, so the last answer of the kind wins.
                found = what.equals(o.optString("what")) ? o : found;
            } catch (JSONException notAnAnswer) {
            }
        }
        assertTrue(found != null, "no " + what + " in " + answers);
        return found;
    }

    private void pay(Sum left) {
        // The keeper is money already taken in: one note of the given sum.
        Keeper keeper = new Keeper();
        keeper.addCash(new CashUnit(1, left, CashUnit.NOTE));
        Session.getInstance().setCurrentKeeper(keeper);
        // load must come first: before it the controller serves neither begin nor cancel, as
        // requestsFollowTheSessionStateTable checks.
        client.onMessage("{what:load,uiversion:1,useragent:t,width:1,height:1,colordepth:1}");
        client.onMessage("{what:begin,language:ru,idservice:7}");
        // One payment to service 7 with a single input id1 = 5 and the default distribution.
        client.onMessage("{what:payment,idservice:7,distributiontype:default,payments:[{input:{id1:{data:'5',view:'5',title:'n'}}}]}");
    }

    @Test
    void commissionRequestsGetTheKiosksCommission(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // A template at resources/comm/simple.vm under app.home that prints the commission's name,
        // so the answer text must be 10%.
        Files.createDirectories(dir.resolve("resources/comm"));
        Files.writeString(dir.resolve("resources/comm/simple.vm"), "$c.name");
        String home = System.getProperty("app.home");
        // app.home is switched only around the commission request and then restored, or cleared if
        // it was unset.
        System.setProperty("app.home", dir.toString());
        try {
            client.onMessage("{what:commission,idservice:7,simple:1}");
        } finally {
            if (home == null) System.clearProperty("app.home"); else System.setProperty("app.home", home);
        }
        assertEquals("10%", answer("commission").getString("text"));

        // For 11000 paid in, the answer must give commission 1100 and out 9900 (9900 + 1100 =
        // 11000). The same commission is worked out with resolvePayment below, so the answer is
        // checked against the calculator as well as against a literal.
        client.onMessage("{what:commissionCalc,idservice:7,sum:11000}");
        Keeper keeper = new Keeper();
        keeper.addPayback(new Sum(11000), false);
        SumResult in = CommissionCalculator.resolvePayment(keeper.getSum(), keeper, tenPercent, null, null, null, null, null, null, "CASH", false, null, null);
        assertEquals(1100, in.getCommission().getBasicSum());
        assertEquals(1100, answer("commissionCalc").getJSONObject("result").getInt("comm"));
        assertEquals(9900, answer("commissionCalc").getJSONObject("result").getInt("out"));
        // inverse asks the other way round, the sum to pay in for 9900 out, compared with the
        // cash-less part of calcSimpleResult.
        client.onMessage("{what:commissionCalc,idservice:7,sum:9900,inverse:true}");
        assertEquals(CommissionCalculator.calcSimpleResult(new Sum(9900), tenPercent, null, null, false).getCashLess().getBasicSum(),
                answer("commissionCalc").getJSONObject("result").getInt("cashLess"), "to pay in for 99.00 out");
    }

    @Test
    void aPaymentTakesTheMoneyAndIsSavedAndPrinted(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // 20000 in notes for service 7; needsumpurchase true means the controller then wants a
        // purchase sum.
        pay(new Sum(20000));
        assertTrue(answer("payment").getBoolean("needsumpurchase"));
        // A purchase sum of 100 becomes 10000 out, and the required 11000 is that plus the 10%
        // commission of 1000.
        client.onMessage("{what:setsumpurchase,sum:100}");
        assertEquals(new Sum(11000).toString(), answer("sumrequired").getString("sum"));
        client.onMessage("{what:continuepayment}");
        // Of the 20000 taken, 10000 goes out and the commission is 1000 plus the SMS cost of 500,
        // which leaves 20000 - 10000 - 1500 = 8500 as change.
        assertEquals(20000, answer("cash").getInt("bincome"));
        assertEquals(10000, answer("cash").getInt("boutcome"));
        assertEquals(1500, answer("cash").getInt("bcomm"), "10.00 and the SMS notice's 5.00");
        // With savechange true the 8500 change stays in the session keeper, as the last assertion
        // checks.
        client.onMessage("{what:finish,savechange:true}");

        // The only operation in this test's fresh queue store; printed[0] is its receipt.
        Operation paid = queue.getOperations()[0];
        assertEquals(10000, paid.getSumResult().getOut().getBasicSum());
        assertEquals(1500, paid.getSumResult().getCommission().getBasicSum());
        assertEquals("5", paid.getForm().get("id1"));
        assertEquals(10000, ((Operation) printed.get(0)).getSumResult().getOut().getBasicSum(), "the receipt");
        assertEquals(0, answer("process").getInt("response"));
        assertEquals(8500, answer("process").getInt("change"));
        assertEquals(8500, Session.getInstance().getCurrentKeeper().getSum().getBasicSum(), "the change is kept");
    }

    @Test
    void aFinishWithNothingPaidInLeavesThePaymentOpen(@TempDir Path dir) throws Exception {
        kiosk(dir);
        pay(new Sum(20000));
        // Without a keeper nothing counts as paid in, so finish is refused with an error and the
        // connector stays in the payment state; a later finish with a note in the keeper completes
        // it.
        Session.getInstance().setCurrentKeeper(null);
        client.onMessage("{what:finish,savechange:false}");
        assertEquals("Nothing is paid in", answer("error").getString("message"));
        client.onMessage("{what:state}");
        assertEquals("payment", answer("state").getString("connectorstate"));
        Keeper keeper = new Keeper();
        keeper.addCash(new CashUnit(1, new Sum(20000), CashUnit.NOTE));
        Session.getInstance().setCurrentKeeper(keeper);
        client.onMessage("{what:finish,savechange:false}");
        assertEquals(0, answer("process").getInt("response"), "the open payment is finished");
    }

    @Test
    void aPaymentOfSeveralPartsGoesAsOneGroupOperation(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // One 20000 note pays two parts with uniform distribution; finish must save one group
        // operation with two children and print a receipt for each part.
        Keeper keeper = new Keeper();
        keeper.addCash(new CashUnit(1, new Sum(20000), CashUnit.NOTE));
        Session.getInstance().setCurrentKeeper(keeper);
        client.onMessage("{what:load,uiversion:1,useragent:t,width:1,height:1,colordepth:1}");
        client.onMessage("{what:begin,language:ru,idservice:7}");
        client.onMessage("{what:payment,idservice:7,distributiontype:uniform,payments:[{input:{id1:{data:'5',view:'5',title:'n'}}},"
                + "{input:{id1:{data:'6',view:'6',title:'n'}}}]}");
        client.onMessage("{what:finish,savechange:false}");
        assertEquals(2, queue.getGroupOperations()[0].getChildOperations().size());
        assertEquals(2, printed.size(), "a receipt a part");
        assertEquals(0, answer("process").getInt("response"));
    }

    @Test
    void theSmsNoticeIsOfferedAndItsCostCounted(@TempDir Path dir) throws Exception {
        kiosk(dir);
        pay(new Sum(20000));
        client.onMessage("{what:smsnotificationinfo}");
        assertTrue(answer("smsnotificationinfo").getBoolean("selected"));
        assertEquals(500, answer("smsnotificationinfo").getInt("smscost"));
        client.onMessage("{what:smsnotificationswitch,selected:false}");
        assertFalse(answer("smsnotificationinfo").getBoolean("selected"));
    }

    @Test
    void aCashBackCardJoinsTheMoneyOfThePayment(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // Only 1000 in notes; activating the cash-back card by PIN code must answer result 0 and
        // add the card to the session keeper.
        pay(new Sum(1000));
        client.onMessage("{what:cbcactivate,pincode:'5556-5554-5555'}");
        assertEquals(0, answer("onlyresultcode").getInt("result"));
        assertEquals(1, Session.getInstance().getCurrentKeeper().getCashBackCards().size());
    }

    @Test
    void onlineChecksCopiesPrintsAndDemandsGoThroughTheServerLink(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // The online check goes through StubConnector, which answers NotFound for this input.
        client.onMessage("{what:online,idservice:7,input:{id2:{data:'1'}}}");
        assertEquals("NotFound", answer("online").getString("result"));
        // checkcopy must enqueue a copy of the operation as the first printed object; printcustom
        // then enqueues CustomData with the balance template as the second.
        client.onMessage("{what:checkcopy,idoperation:12,pin:'1'}");
        assertTrue(((Operation) printed.get(0)).isCopy());
        client.onMessage("{what:printcustom,name:balance,data:{a:{data:'1',view:'one',title:'A'}}}");
        assertEquals("balance", ((CustomData) printed.get(1)).getTemplate());
        client.onMessage("{what:load,uiversion:1,useragent:t,width:1,height:1,colordepth:1}");
        client.onMessage("{what:begin,language:ru,idservice:7}");
        // The demand text is built from the inputs as name=data; pairs, here acc=12;.
        client.onMessage("{what:demandrequest,idservice:7,distributiontype:d,payments:[{input:{acc:{data:'12',view:'12',title:'n'}}}]}");
        assertEquals("acc=12;", queue.getDemands()[0].getText());
    }

    // A card payment of 100.00 through the kiosk's card module as CardPurchaseTest builds it: the
    // console PIN pad (1234 typed), the host (the stand-in, else the one given) and a stripe card
    // swiped into the reader; returns once the answer is sent.
    private void payByCard(Path dir, ServerConnector host, String answer) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // The key file is handed to the PIN pad through a system property, and stdin is replaced
        // with the typed 1234; both are undone in finally.
        Files.writeString(dir.resolve("keys"), "PWK=0123456789ABCDEFFEDCBA9876543210\n");
        System.setProperty("epp.stub.keys.path", dir.resolve("keys").toString());
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
        Files.writeString(dir.resolve("card-config.xml"), "<root><hardware><pinpad driver='stubconsole' port='/dev/ttyS3:9600,8,1,None'/>"
                + "</hardware><connector host='localhost' port='1' terminal-id='T1' merchant-id='M1' currency='643'/>"
                + "<cardmodule impl='impl' connector='stub'/></root>");
        // The card application reads card-config.xml from the test folder: a console PIN pad and
        // the stub card module connector; user messages go to a no-op callback.
        CardApplication app = new CardApplication(dir.toString(), (type, message) -> { });
        SwipedCard reader = new SwipedCard("4000001234567899=49122011234500000000");
        // The manager gets the swiped reader, the application's PIN pad, and either the
        // application's connector or the host passed in.
        CardModuleManager manager = CardModuleManagerFactory.createCardModuleManager("impl", reader, app.getEpp(),
                host == null ? app.getConnector() : host, null, null, (type, message) -> { }, Logger.getLogger("cardmodule"), new Locale("ru"));
        List<Thread> threads = new ArrayList<>(reader.getThreads());
        threads.addAll(manager.getThreads());
        // Threads of the reader, the new manager and the application are started together, leaving
        // out those of the application's own manager, since the manager built here takes its
        // place.
        app.getThreads().stream().filter(t -> !app.getManager().getThreads().contains(t)).forEach(threads::add);
        try {
            threads.forEach(Thread::start);
            CardModuleStore.getInstance().setCardModuleManager(manager);
            // Waits up to 100 x 100 ms = 10 s for the manager to report ready before paying.
            for (int i = 0; i < 100 && !CardModuleStore.getInstance().isManagerReady(); i++)
                Thread.sleep(100);
            pay(new Sum(1000));
            client.onMessage("{what:cardpayment,sum:100}");
            // Polls up to 600 x 100 ms = 60 s for the expected text among the logged answers; if
            // it never appears, the caller's assertions fail.
            for (int i = 0; i < 600 && !answers.toString().contains(answer); i++)
                Thread.sleep(100);
        } finally {
            // Threads interrupted, manager unset, and stdin and the key property restored even
            // when waiting threw, so later tests start without this card module.
            threads.forEach(Thread::interrupt);
            CardModuleStore.getInstance().setCardModuleManager(null);
            System.setIn(stdin);
            System.clearProperty("epp.stub.keys.path");
        }
    }

    @Test
    void aCardPaymentTheStandInHostDeclinesAnswersItsEventsAndResult(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // With no host given, the application's own connector is used and declines; the wait ends
        // at the first answer from cardpayment.
        payByCard(dir, null, "\"from\":\"cardpayment\"");
        assertEquals(1, answer("onlyresultcode").getInt("result"), "ERROR_MODULE: declined");
        assertTrue(answers.toString().contains("\"eventCode\":" + UserInterfaceEvent.ONLINE_REQUEST.ordinal()), answers.toString());
        // Called only for its check: answer fails the test when no pinedit answer was logged.
        answer("pinedit"); // its pin is kept out of the log
        client.onMessage("{what:state}");
        assertEquals("payment", answer("state").getString("connectorstate"), "the payment stays open");
        // The notification thread has to be a daemon, so leaving it running cannot keep the JVM
        // alive.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("NotificationsQueueThread") && t.isDaemon()),
                "the card module's notification queue keeps no process alive after the stop");
    }

    @Test
    void anApprovedCardPaymentJoinsTheMoneyAndIsFinished(@TempDir Path dir) throws Exception {
        kiosk(dir);
        // A connector that approves any purchase carrying card data, with rrn 2 among the result
        // fields, and defers to the parent when the card is null.
        Connector approving = new Connector(dir.resolve("host").toFile()) {
            @Override
            public ServerConnectorOperationResult<OperationPurchaseResult> purchase(FinanceOperation op, CardData card) {
                return card == null ? super.purchase(op, card) : new ServerConnectorOperationResult<>(
                        new OperationPurchaseResult(op.getAmount(), new Date(), "1", "2", "A1", "T1", "M1", null));
            }
        };
        approving.init(new ConnectorConfiguration("localhost", 1, "T1", "M1", "643", null, null));
        payByCard(dir, approving, "\"what\":\"checknumber\"");
        Operation paid = queue.getOperations()[0];
        assertEquals(10000, paid.getSumResult().getOut().getBasicSum());
        // The card pays 10000 out plus 1000 commission, and the 1000 in cash taken before the card
        // payment is handed back as change.
        assertEquals(1000, paid.getSumResult().getCommission().getBasicSum(), "10% charged on the card");
        assertEquals(1000, paid.getSumResult().getChange().getBasicSum(), "the cash paid in before");
        assertEquals("2", paid.getForm().get("rrn"));
        assertEquals(1000, answer("process").getInt("change"));
    }

    @Test
    void theServiceMenuRefusesAWrongLoginOrAButtonOutsideTheAccessAndRunsAnAllowedOne(@TempDir Path dir) throws Exception {
        kiosk(dir);
        ServerUser user = new ServerUser();
        user.setLogin("collector");
        user.setPassword("5eb65d433a752f20d1da4eb86c784c8a"); // MD5 of "secret"
        // The access list is set by reflection; by the assertions below, main:testPrinter;log:;
        // allows the testPrinter button but not checkBalance.
        Field access = ServerUser.class.getDeclaredField("accessList");
        access.setAccessible(true);
        access.set(user, "main:testPrinter;log:;");
        ReferenceManager.getInstance().setServerUsers(new ServerUser[] {user});
        // AccessControl has to find this user by login and plain password before the service menu
        // requests are tried.
        assertTrue(AccessControl.authenticate("collector", "secret") == user);

        // A wrong password is refused, and a right password with a button outside the access list
        // is refused too; neither prints anything.
        client.onMessage("{what:servicemenu,login:collector,password:wrong,button:testPrinter,param1:'',param2:'',param3:'',param4:''}");
        assertTrue(answer("ServiceMenu").getJSONObject("result").getBoolean("refused"));
        client.onMessage("{what:servicemenu,login:collector,password:secret,button:checkBalance,param1:'',param2:'',param3:'',param4:''}");
        assertTrue(answer("ServiceMenu").getJSONObject("result").getBoolean("refused"), "not in the access");
        assertTrue(printed.isEmpty());
        // The allowed button answers as testprinter in lower case and enqueues a MoneyCollection
        // slip with id -1.
        client.onMessage("{what:servicemenu,login:collector,password:secret,button:testPrinter,param1:'',param2:'',param3:'',param4:''}");
        assertEquals("testprinter", answer("ServiceMenu").getString("button"));
        assertFalse(answer("ServiceMenu").getJSONObject("result").getBoolean("refused"));
        assertEquals(0, answer("ServiceMenu").getJSONObject("result").getInt("result"));
        assertEquals(-1, ((MoneyCollection) printed.get(0)).getId(), "the printer's test slip");
    }

    @Test
    void requestsFollowTheSessionStateTable() {
        // Built without a context or a server link, since only the order of requests against the
        // session state is exercised.
        HtmlController controller = new HtmlController(null, WebSocketServer.getInstance(), null);
        // Before load, showScreen must not send the begin answer and getStatus(0) gives 1.
        controller.showScreen(7);
        assertFalse(answers.toString().contains("\"idService\":7"), "begin was served before load");
        assertEquals(1, controller.getStatus(0), "cancel was served before load");

        // Once browser info is sent the state is load, the same showScreen now goes through and
        // getStatus(0) gives 0.
        controller.sendBrowserInfo(new BrowserInfo());
        assertTrue(answers.toString().contains("\"connectorstate\":\"load\""), answers.toString());
        controller.showScreen(7);
        assertTrue(answers.toString().contains("\"idService\":7"), answers.toString());
        assertEquals(0, controller.getStatus(0));
    }

    @Test
    void theReportStepOfAStackOutPrintsTheZReportAndAnswersItsResult() {
        // A one-element array so the proxy lambda can store the request it is given.
        ReportRequest[] printed = {null};
        PrintQueue queue = (PrintQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintQueue.class}, (proxy, method, args) -> {
                    if (method.getName().equals("enqueueReport")) {
                        printed[0] = (ReportRequest) args[0];
                        // The proxy completes the report at once by calling its listener with
                        // result 0, so the answer is logged before showProgress returns.
                        printed[0].getListener().onResult(new ReportResult(0, false, "ok"));
                    }
                    return null;
                });
        AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class},
                (proxy, method, args) -> method.getName().equals("getPrinterQueue") ? queue : null);

        // Step 3 of a stack out must enqueue a Z report on the printer queue and answer
        // stackoutcompletion with the report's result.
        new HtmlController(context, WebSocketServer.getInstance(), null).showProgress(3);
        assertEquals(KkmOperation.FormReportZ, printed[0].getOperation());
        assertTrue(answers.toString().contains("\"from\":\"stackoutcompletion\""), answers.toString());
        assertTrue(answers.toString().contains("\"result\":0"), answers.toString());
    }
}
