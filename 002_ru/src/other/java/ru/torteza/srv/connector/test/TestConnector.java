package ru.torteza.srv.connector.test;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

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
import ru.torteza.operation.OperationState;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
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
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.references.References;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

/**
 * Every method answers on its own, from its arguments and the shared Random, so each method can be
 * tested alone with any outcome.
 */
public class TestConnector extends ServerInterface{

    /**
     * Instance-wide source for every random outcome below; a draw of nextInt(100) gives 0 to 99
     * inclusive.
     */
    private Random random = new Random();
    /**
     * All logging goes to the logger named "test", not to a class-named logger, so its output can
     * be routed apart from real connector logs.
     */
    private Logger log = Logger.getLogger("test");

    @Override
    public CardCover[] getCardCovers(Service service) throws ConnectorException {
        // Blocks for two seconds before answering, so callers see a delay similar to a network
        // call.
        sleep();
        CardCover[] goods = {
            new CardCover(1, "Диалог 100", "dialog100.png", new Sum(100.0)),
            new CardCover(2, "Диалог 200", "dialog200.png", new Sum(200.0)),
            new CardCover(3, "Диалог 400", "dialog400.png", new Sum(400.0)),
        };

        // A draw above 5 (6..99, 94 of 100 draws) returns the three covers with
        // notifyStatus(false). For 0..5 the tests "> 30" and "> 15" both fail, so the call reports
        // true and throws ConnectorException. For example, 42 returns the list and 3 throws.
        int value = random.nextInt(100);
        if(value > 5) {
            // Passed false on the branch that returns data and true on every null, empty or
            // throwing branch. The same pattern appears throughout this class.
            notifyStatus(false);
            log.info("Возвращаю список карт");
            return goods;
        } else if(value > 30) {
            notifyStatus(true);
            log.info("Возвращаю null");
            return null;
        } else if(value > 15) {
            notifyStatus(true);
            log.info("Возвращаю пустой результат");
            return new CardCover[0];
        } else{
            notifyStatus(true);
            exception();
            return null;
        }
    }

    @Override
    public CardOperation processCard(Operation payment, CardCover cardCover) throws ConnectorException {
        sleep();
        // Splits 0..99 three ways: 71..99 returns a fixed card operation (29 of 100), 21..70
        // throws ConnectorException (50 of 100), and 0..20 returns null (21 of 100).
        int value = random.nextInt(100);
        if(value > 70) {
            notifyStatus(false);
            log.info("Возвращаю карту");
            return new CardOperation(new CardCover(1, "Диалог 100", "dialog100.png", new Sum(100.0)), 10L,"12312321312", "47914256465", "4564564564");
        } else if(value > 20) {
            notifyStatus(true);
            exception();
            return null;
        } else {
            notifyStatus(true);
            log.info("Возвращаю null");
            return null;
        }
    }

    @Override
    public boolean registerSales(SaleConfirm[] confirms) throws ConnectorException {
        log.info("Получено подтверждение продажи карт:");
        // Logs each confirmation on its own indented line and always reports success. A null array
        // makes the for-each loop throw NullPointerException.
        for(SaleConfirm sc: confirms) {
            log.info("  " + sc);
        }
        return true;
    }

    @Override
    public ActivationResult acivateCashBackCard(String pin, Sum sum, Sum maxSum, int activationNumber) throws ConnectorException {
        sleep();
        // The outcome depends only on the exact PIN string, so tests can ask for each
        // ActivationResultType on purpose. The existing comments name what each PIN simulates. pin
        // must not be null, because equals is called on it.
        if(pin.equals("555655545555")) {
            notifyStatus(false);
            // The success result carries a random int plus one and a random Sum from 1 to 100000,
            // since nextInt(100000) yields 0..99999.
            return new ActivationResult(ActivationResultType.Ok, random.nextInt()+1,  new Sum(random.nextInt(100000)+1));
        } else if(pin.equals("167004220338")) { //несуществующая
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.NotExist, 0, new Sum(0));
        } else if(pin.equals("204912471657")) { //пустая
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.Empty, 0, new Sum(0));
        } else if(pin.equals("136628552725")) { //ошибка обновления баланса
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.ErrBalance, 0, new Sum(0));
        } else if(pin.equals("193985068244")) {    //ошибка начисления не равна сумме на карте
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.ErrSum, 0, new Sum(0));
        } else if(pin.equals("166364154150")) { //заблокирована
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.ErrLocked, 0, new Sum(0));
        } else if(pin.equals("127644759259")) { //ошибка дилера
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.ErrDealer, 0, new Sum(0));
        } else if(pin.equals("125081923923")) { //активация запрещена
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.ErrPermit, 0, new Sum(0));
        } else if(pin.equals("163040126978")) { //сетевая ошибка
            notifyStatus(true);
            return new ActivationResult(ActivationResultType.ErrNetwork, 0, new Sum(0));
        }
        // Any PIN not listed above gets null, with notifyStatus(true).
        notifyStatus(true);
        return null;
    }

    @Override
    public ProcessingResult process(Operation operation) throws ConnectorException {
        // Unlike the batch overload, this call does not sleep. Draws 31..99 give Ok (69 of 100),
        // 16..30 give Error (15 of 100), and 0..15 throw (16 of 100).
        int value = random.nextInt(100);
        if(value > 30) {
            notifyStatus(false);
            log.info("Вернул ProcessingResultType.Ok");
            return new ProcessingResult(ProcessingResultType.Ok);
        } else if(value > 15) {
            notifyStatus(true);
            log.info("Вернул ProcessingResultType.Error");
            return new ProcessingResult(ProcessingResultType.Error);
        } else {
            notifyStatus(true);
            exception();
            return null;
        }
    }

    @Override
    public boolean process(Operation[] operations) throws ConnectorException {
        sleep();
        // Uses the same cut-offs as the single-operation overload: 31..99 returns true, 16..30
        // returns false, and 0..15 throws ConnectorException.
        int value = random.nextInt(100);
        if(value > 30) {
            notifyStatus(false);
            log.info("Вернул true");
            return true;
        } else if(value > 15) {
            notifyStatus(true);
            log.info("Вернул false");
            return false;
        } else {
            notifyStatus(true);
            exception();
            // This return only satisfies the compiler, because exception() always throws first.
            return false;
        }
    }

    @Override
    public VerifyResult verify(Service service, Map<String, InputElement> data) throws ConnectorException {
        sleep();
        // A null map or a missing "id1" entry gives NotFound with notifyStatus(false). This check
        // also keeps the later getValue calls from running on null.
        if(data == null || data.get("id1") == null) {
            notifyStatus(false);
            log.info("Вернул NotFound");
            return new VerifyResult(VerifyResultType.NotFound);
        } else if("10".equals(data.get("id1").getValue())) {
            notifyStatus(false);
            log.info("Вернул Ок");
            return new VerifyResult(VerifyResultType.Ok);
        } else if("11".equals(data.get("id1").getValue())) {
            notifyStatus(false);
            log.info("Вернул ProviderPermit");
            return new VerifyResult(VerifyResultType.ProviderPermit);
        } else if("12".equals(data.get("id1").getValue())) {
            notifyStatus(false);
            log.info("Вернул NotFound");
            // "12" gives the same NotFound as missing input, but only when the "id1" entry is
            // present.
            return new VerifyResult(VerifyResultType.NotFound);
        } else if("13".equals(data.get("id1").getValue())) {
            notifyStatus(true);
            exception();
            return null;
        } else {
            notifyStatus(true);
            log.info("Вернул Null");
            return null;
        }
    }

    /**
     * Shared two-second delay, used by card, activation, batch-processing and verify calls.
     */
    private void sleep() {
        try {
            // Any exception from the wait, including an interrupt, is caught and ignored, so the
            // method returns normally in every case.
            Thread.sleep(2000);
        } catch(Exception ex) {

        }
    }

    /**
     * Logs first, then throws. Callers' return statements after this call never run.
     */
    private void exception() throws ConnectorException {
        log.info("Выбросил исключение");
        throw new ConnectorException("exception");
    }

    @Override
    public References getReferences() throws ConnectorException {
        notifyStatus(false);
        // Returns a freshly built References on every call, with no cached state.
        References ref = new References();
        return ref;
    }

    @Override
    public boolean sendEvents(Event[] event) throws ConnectorException {
        notifyStatus(false);
        // Uploads of events and statuses each report reference version 500 to the base class. The
        // value is fixed, so it never changes between calls.
        notifyRefVersion(500L);
        return true;
    }

    @Override
    public boolean sendStatuses(DeviceStatus[] deviceStatus) throws ConnectorException {
        notifyStatus(false);
        notifyRefVersion(500L);
        return true;
    }

    private Menu getMenu() {
        return null;
    }

    private static void addToList(List<MenuItem> menu,ServiceType type, List<Service> services) {
    }
    
    @Override
    public boolean sendMoneyCollection(MoneyCollection[] moneyCollection) throws ConnectorException {
        log.info("Получил инкассации");
        // Logs each collection separately. Nothing is stored, and the method always answers true.
        for(MoneyCollection mc: moneyCollection) {
            log.info("  " + mc);
        }
        return true;
    }

    @Override
    public boolean sendStatistics(Statistics[] statistics) throws ConnectorException {
        log.info("Получили статистику");
        for(Statistics st: statistics) {
            log.info("  " + st);
        }
        return true;
    }

    @Override
    public boolean sendDeviceInfo(DeviceInfo[] deviceInfos) throws ConnectorException {
        log.info("Получили информацию об устройствах");
        for (DeviceInfo di : deviceInfos) {
            log.info("  " + di);
        }
        return true;
    }

    @Override
    public Date ping() throws ConnectorException {
        // Returns null instead of a server time.
        return null;
    }

    @Override
    public void downloadImage(String img, File whereToSave) throws ConnectorException {
        // Throws an unchecked UnsupportedOperationException rather than ConnectorException.
        // Callers that catch only ConnectorException will not catch it here or in the other
        // methods that throw it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendModemState(ModemState state) throws ConnectorException {
        log.info("Получено состояние модема: " + state);
        return true;
    }

    @Override
    public boolean sendFiscalControllerState(FiscalControllerState state) throws ConnectorException {
        log.info("Получено состояние фискального контроллера: " + state);
        return true;
    }

    @Override
    public boolean sendFiscalInfoState(FiscalInfo state) throws ConnectorException {
        log.info("Получено состояние фискального регистратора: " + state);
        return true;
    }

    @Override
    public boolean sendNetworkDevices(NetworkDevice[] devices) throws ConnectorException {
        // Accepts the devices without logging them and always reports success. The same holds for
        // the other one-line uploads that return true below.
        return true;
    }

    @Override
    public boolean commandConfirm(CommandResult[] commandResults) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void downloadFile(String img, File whereToSave) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean demand(Demand[] text) {
        return true;
    }

    @Override
    public boolean sendSpace(int space) throws ConnectorException {
        return true;
    }

    @Override
    public boolean sendJamm(JammInfo[] jammInfo) throws ConnectorException {
        return true;
    }

    @Override
    public boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException {
        return true;
    }

    @Override
    public RequestResult request(Service service, Map<String, InputElement> data) throws ConnectorException {
        // Error code 0 is set on a new result every call. Nothing else in the result is filled
        // from service or data.
        RequestResult rr=new RequestResult();
        rr.setError(0);
        return rr;
    }

    @Override
    public long getBalance(short idPerson) throws ConnectorException {
        // A balance of 0 is returned for every idPerson.
        return 0;
    }

    @Override
    public MoneyCollection[] getCollections() throws ConnectorException {
        return null;
    }

    @Override
    public PayerResponse getPayerId(Map<String, String> form) {
        return null;
    }

    @Override
    public Calculation getCalculations(PayerId payerId) {
        return null;
    }

    @Override
    public boolean processGroup(GroupOperation[] operations) throws ConnectorException {
        return true;
    }

    @Override
    public boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException {
        return true;
    }

    @Override
    public PayerResponse getPayerId(Map<String, String> form, int service) throws ConnectorException {
        return null;
    }

    @Override
    public boolean sendActivateStatus(CbcStatus[] status) throws ConnectorException {
        return true;
    }

    @Override
    public boolean sendUpdateState(UpdateState state) throws ConnectorException {
        return true;
    }

    @Override
    public Operation checkCopy(long idOperation, String pin) throws ConnectorException {
        // Returns a new, empty Operation whatever the id and PIN.
        return new Operation();
    }

    /**
     * Overrides the generic request variant, which declares a different ConnectorException type
     * from the package shown in its throws clause. Here it just returns null.
     */
    @Override
    public Response<Data> request(RequestData data) throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        return null;
    }

    @Override
    public HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService,
                             String pma, String token, Map<String, InputElement> attr) throws ConnectorException {
        return null;
    }

    @Override
    public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendCloseDayReports(CloseDayReport[] closeDayReports) throws ConnectorException {
        // Unlike most upload methods here, this one reports failure with false on every call.
        return false;
    }

    @Override
    public VerifyResult forceVerify(Service service, Map<String, InputElement> data) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int useBonus(String account) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public OperationState[] processWithResult(Operation[] operations) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void checkServerAddresses() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendEnvRiskFactors(EnvRiskFactors erf) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean sendEncashmentResult(EncashmentResult result) throws ConnectorException {
        // Logs the result it receives and always returns true, like the other upload methods.
        log.info("Отправляю EncashmentResult: " + result);
        return true;
    }
}
