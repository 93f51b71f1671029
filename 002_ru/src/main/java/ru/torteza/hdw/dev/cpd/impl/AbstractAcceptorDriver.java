/*
 * Runs a serial cash acceptor that takes notes or coins into a persisted store and hands each
 * accepted item to the current cash-in operation. The constructor registers one driver thread
 * whose run() logs the store, delegates to the subclass loop _run(), and then always calls
 * beforeStop and closes the port. Callers must go enable, then disable, then awaitSafeState before
 * enabling again: enable refuses while an operation is still attached, and only awaitSafeState
 * detaches it. Subclasses report hardware results through the protected helpers getBill/getCoin,
 * canStack, stack, notifySafeState and notifyEvent. eSync guards the enable flag and the current
 * operation, and sSync carries the safe-state wait.
 */
package ru.torteza.hdw.dev.cpd.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.CurrencyLookup;
import ru.torteza.hardware.currency.CashProfileException;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.MoneyFormatter;
import ru.torteza.hardware.currency.WrongNominalException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cashacc.CashInOperationListener;
import ru.torteza.hdw.dev.cashacc.EventListener;
import ru.torteza.hdw.dev.cpd.CashInModule;
import ru.torteza.hdw.dev.cpd.CashInfo2;
import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.hdw.dev.cpd.CashProcessingDevice;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingOperation;
import ru.torteza.hdw.dev.cpd.DriverControl;
import ru.torteza.hdw.dev.cpd.ExtraAcceptor;
import ru.torteza.hdw.dev.cpd.ExtraAcceptorListener;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.StateListener;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.HdwMsg;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BaseBox;
import ru.torteza.storage.cash.BaseStore;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxFeatures;
import ru.torteza.storage.cash.BoxId;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.CashStore;
import ru.torteza.storage.cash.InternalStorage;
import ru.torteza.storage.cash.Store;
import ru.torteza.storage.io.Serializator;

public abstract class AbstractAcceptorDriver extends BaseDevice
        implements CashProcessingDeviceDriver,
        CashProcessingDevice,
        CashInModule,
        Runnable,
        CashInOperationListener,
        ExtraAcceptor {
        
    private static final String BASE_VERSION = "c5.1.1";
    
    
    private final DeviceId deviceId;  //记录当前设备id信息
    private final SerialPort port; //记录当前设备连接的port信息

    /* Thread of device-adapter. All driver logic placed here. Entrance for
       low-level functions.*/
    private final List<Thread> threads; //存放设备Thread
    private final Logger log;
    /**
     * Lock held whenever flagEnable or cashInOperation are changed together, and while canStack
     * and stack read the operation.
     */
    private final Object eSync = new Object();
    /**
     * Monitor that awaitSafeState waits on and that notifySafeState notifies when the safe flag
     * changes.
     */
    private final Object sSync = new Object();
    private final Set<EventListener> eventListeners;
    private final Set<ExtraAcceptorListener> extraAcceptorListeners = new HashSet<>();
    private boolean flagEnable,
            safeState;
    /**
     * Set on run start, enable, disable and awaitSafeState; getIntervalActivityAsStr measures from
     * it when a stacked item arrives with no operation attached.
     */
    private long lastActivityChange;
    /**
     * One-shot flag: onChangeKeeper sets it and isKeeperChange reads and clears it.
     */
    private boolean extStack;
    /**
     * Only notifyEvent(1) sets this; stack compares it with getNormalAccTimeout to decide whether
     * to raise fraud marker 4.
     */
    private long accTime; // Time, from appear last external operation
    protected BaseStore store;
    private CashInOperation cashInOperation; //当前的入钞操作
    /**
     * enable puts a cash-in entry here, and the recycler subclass puts payout entries here.
     */
    protected BlockingQueue<CashProcessingOperation> operations = new LinkedBlockingDeque<>();  //操作队列
    /**
     * Starts as an empty SimpleCashInfo until updateCashInfo replaces it, normally through
     * createDeviceInfo.
     */
    private CashInfo2 cashInfo = new SimpleCashInfo();  //货币信息
    
    
    //--------------------------------------------------------------------
    /*
     * 构造函数：创建驱动线程并加入线程集合，然后创建存储
     */
    public AbstractAcceptorDriver(DeviceId deviceId, 
            SerialPort port, 
            Serializator serializator,      
            Logger log) {       //构造函数
        super(deviceId, BASE_VERSION, log);
        this.deviceId = deviceId;
        this.port = port;
        this.log = log;
        // 创建线程集合，并且将本线程加入进去
        threads = new LinkedList<>();
        // The thread is only created here, not started, and getThreads exposes it; its name is
        // built from the device type, e.g. "drv(X)".
        threads.add(new Thread(this, "drv" + "(" + deviceId.getType() + ")"));  //创建线程 当前类继承子Runnable ,直接this即可
        eventListeners = new HashSet<>();
        safeState = true;
        // createStore is called from the constructor, so an override and getCashInBoxCapacity run
        // before any subclass constructor body and must not rely on subclass fields.
        store = createStore(serializator);   //创建 storage 对象
    }

    ////--------------------getter--setter-----DriverControl---------------------

    @Override
    public int getDeviceClass() {
        return 4;
    }

    @Override
    public void addListener(ExtraAcceptorListener listener) { //添加 extraAcceptorListeners
        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }
        extraAcceptorListeners.add(listener);
    }

    @Override
    public DriverControl getDriverControl() {
        return null;
    }

    @Override
    public ExtraAcceptor getExtraAcceptor() {
        return null;
    }
    
//---------------------------storage ----------------------------------------------
    protected BaseStore createStore(Serializator serializator) {
        String title = getDeviceId().toString();
        InternalStorage storage = new InternalStorage(serializator, title);
        // The base acceptor store holds only the cash-in box, at array index 0.
        Box[] boxes = {createCashInBox(storage)};
        return new BaseStore(title, boxes, storage);
    }

    // Create box for cashin operation
    protected final Box createCashInBox(InternalStorage storage) {
        // Box id 0 matches the default box number used by stack(d), which indexes the store's box
        // array; the feature mask gains the extra 64 bit for every device class except 3.
        return new BaseBox((short) 0,
                new BoxInfo(0, getCashInBoxCapacity(),
                        0xd
                        | (getDeviceId().getDeviceClass() == 3
                                ? 0 : 64)),
                storage, null);
    }

    protected abstract int getCashInBoxCapacity();
    
    
//-----------------CashInfo  Module-----------------------------------------

    @Override
    public CashProcessingDevice getCashProcessingDevice() {   //返回当前driver实现的接口，其实就是本驱动
        return this;
    }

    @Override
    public CashInfo2 getCashInfo() {
        return cashInfo;
    }
    
    
    /**
     * createDeviceInfo also goes through here, so a null cash info fails before any DeviceInfo is
     * built.
     */
    protected void updateCashInfo(CashInfo2 cashInfo) {
        if (cashInfo == null) {
            throw new IllegalArgumentException("CashInfo is null");
        }
        log.info("New cash info: {}", cashInfo);
        this.cashInfo = cashInfo;
    }
    
//--------------------------是否装载-----------------------------------------------

    public boolean isEquipped(Module module) {
        return false;
    }

    public boolean isCanEquipped(Module module) {
        return false;
    }

    @Override
    public CashInModule getCashInModule() {
        return this;
    }

    public CashOutModule getCashOutModule() {
        return null;
    }

    @Override
    public CashDispenser getPayout() {
        return null;
    }

    @Override
    public StateListener getStateListener() {
        return null;
    }

    /**
     * This driver keeps its boxes in a Store (getStore), not in a CashStore.
     */
    @Override
    public CashStore getCashBoxes() {
        return null;
    }

    public Store getStore() {
        return store;
    }
    
//--------------------------处理listeners------------------------------------------    
    
    public void addEventListener(EventListener eventListener) {
        if (eventListener == null) {
            throw new NullPointerException("EventListener is null");
        }
        eventListeners.add(eventListener);
    }

    public void removeEventListener(EventListener eventListener) {
        if (eventListener == null) {
            throw new NullPointerException("EventListener is null");
        }
        eventListeners.remove(eventListener);
    }
    
    
    
    
    
//------------------enable  disable------------------------------------------------
    @Override
    public void enable(CashInOperation operation) {
        if (operation == null) {
            throw new NullPointerException("CashInOperation is null");
        }
        // Throws if an earlier operation is still attached, which stays true after disable until
        // awaitSafeState clears it.
        checkBusy();
        log.info("========================================================{}",
                operation.getToken() != null ? operation.getToken() : "");

        // Forcing safe here means a later awaitSafeState waits only if the driver has since
        // reported notifySafeState(false).
        safeState = true;
        synchronized (eSync) {
            // Under eSync, a second enable before disable is rejected, so the flag and the
            // operation are always set together.
            if (flagEnable) {
                throw new IllegalStateException("Device already enabled");
            }
            flagEnable = true;
            cashInOperation = operation;
            // The driver registers itself so operation callbacks such as onChangeKeeper reach it;
            // awaitSafeState removes the registration.
            operation.addOperationListener(this);
            operations.add(new CashProcessingOperation(operation));
            wakeUp();
        }
        // Listeners are told outside eSync, after the queue entry has been added and the loop
        // woken.
        notifyEvent(0);
        updateLastActivityChange();
        log.info("Enable done");
    }

    @Override
    public void disable() {
        log.info("Disable device");
        synchronized (eSync) {
            // Only the flag is cleared; the operation stays attached, so items stacked after
            // disable still reach it through stack until awaitSafeState detaches it.
            flagEnable = false;
            updateLastActivityChange();
        }
        wakeUp();
        log.info("Disable done");
    }

    @Override
    public void awaitSafeState() throws InterruptedException {
        // Precondition: disable must have been called first.
        if (flagEnable) {
            throw new IllegalStateException("Wrong state, cash acceptor must be disabled");
        }
        log.info("Wait safe state");
        synchronized (sSync) {
            // Waits once, for at most 4000 ms, and ends early when notifySafeState changes the
            // flag and notifies.
            if (!safeState) {
                sSync.wait(4000);  //最多等待4秒
            }
        }
        updateLastActivityChange();
        // A timeout is reported as a problem but does not stop the detach below.
        if (!safeState) {
            notifyProblem("Safe state not appear");
        }
        synchronized (eSync) {
            // The operation is detached whatever the safe state, so the next enable passes
            // checkBusy.
            if (cashInOperation != null) {
                cashInOperation.removeOperationListener(this);
            }
            cashInOperation = null;
        }
        log.info("Wait safe done");
    }

    @Override
    public final List<Thread> getThreads() {   //获取驱动线程
        return threads;
    }

//------------通知---------------------------------------------------

    protected void notifyFraud(int markerId) {
        // The problem is reported first, and then the marker is forwarded to the operation only if
        // one is still attached.
        notifyProblem("Notify fraud, markerId: " + markerId + ", " + HdwMsg.getFraudMarker(markerId));
        synchronized (eSync) {
            if (cashInOperation != null) {
                cashInOperation.onFraudMarker(markerId);
            }
        }
    }

    protected void notifyEvent(int eventId) {
        // Event 1 timestamps accTime, which stack uses for the fast-acceptance fraud check.
        if (eventId == 1) {
            accTime = System.currentTimeMillis();
        }
        // Listeners run on the calling thread in HashSet iteration order.
        for (EventListener el : eventListeners) {
            el.onEvent(eventId);
        }
    }

    protected void notifySafeState(boolean safe) {
        // Only a real change logs and notifies, so repeating the current value has no effect.
        if (safeState != safe) {
            log.info("Safe changed: {}", safe);
            safeState = safe;
            synchronized (sSync) {
                sSync.notifyAll();   //取消上面的线程等待
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return flagEnable;
    }
// -----------------------------       _run()      -------------------------------

    @Override
    public final void run() {
        log.info("Start cash acceptor driver");
        log.info("Port: {}", port.asStr());
        log.info("Driver: {}, number: {}", deviceId.getType(), deviceId.getNumber());
        printStore(store);
        updateLastActivityChange();  // 更新上一次最后活动时间
        try {
            _run();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then falls through to beforeStop and the port close
            // like the normal exit.
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            log.error("Unknown error", ex);
            // Any other failure is logged and the state code set, and cleanup below still runs.
            setStateCode(-7);
        }
        beforeStop();
        if (port != null) {
            port.close();
        }
        log.info("Stop thread");
    }

    private void printStore(Store st) {
        log.info("Store title: {}, box count: {}", st.getTitle(), st.getBoxes().length);
        for (Box box : st.getBoxes()) {
            log.info("    " + box); //调用box的tostring方法
            Map<Denomination, Integer> counts = box.getCounts();
            if (!counts.isEmpty()) {
                for (Map.Entry<Denomination, Integer> entry : counts.entrySet()) {
                    log.info("        {}, count: {}", MoneyFormatter.formatDenomination(entry.getKey()), entry.getValue());
                }
            } else {
                log.info("        Empty");
            }
        }
        log.info("========================================================");
    }

    protected void beforeStop() {
    }

    /**
     * 根据货币和面额获取纸币 Denomination 对象
     * 
     * */
    
    protected Denomination getBill(String curr, int nominal) {  
        // Type 0 is the type correspondsTo pairs with device class 3.
        return getDenomination(curr, nominal, 0);
    }

    
    protected Denomination getCoin(String curr, int nominal) {
        // Type 1 is the type correspondsTo pairs with device class 4.
        return getDenomination(curr, nominal, 1);
    }

    /*
     * 根据货币、面额和类型获取 Denomination，失败时通知问题并返回 null
     */
    protected Denomination getDenomination(String curr, int nominal, int type) {
        // On an unknown nominal or currency the problem is reported and null returned; canStack
        // then rejects a null denomination.
        try {
            return CurrencyLookup.findDenominationOfType(curr, nominal, type);
        } catch (WrongNominalException ex) {
            notifyWrongNominal(curr, nominal);
        } catch (CashProfileException ex) {
            notifyWrongCurrency(curr);
        }
        return null;
    }

    protected Denomination getDenominationByPriority(String curr, int nominal, int firstType) {
        try {
            // Uses the same error handling and null result as getDenomination, with a lookup that
            // starts from firstType.
            return CurrencyLookup.findDenominationWithFallback(curr, nominal, firstType);
        } catch (WrongNominalException ex) {
            notifyWrongNominal(curr, nominal);
        } catch (CashProfileException ex) {
            notifyWrongCurrency(curr);
        }
        return null;
    }

    private void notifyWrongCurrency(String curr) {
        notifyProblemOnce("Unknown currency: " + curr);
    }

    private void notifyWrongNominal(String curr, int nominal) {
        notifyProblemOnce("Unknown nominal " + nominal + " for currency: " + curr);
    }

    /**
     * Checks run in order under eSync and the first failure fires event 8 and returns false; for
     * example, with the device enabled and a denomination whose currency differs from the
     * operation's, the third check rejects it.
     */
    protected boolean canStack(Denomination d) {
        synchronized (eSync) {
            if (!flagEnable) {
                log.info("Device disable, reject");
                notifyEvent(8);
                return false;
            }
            if (d == null) {
                log.info("Denomination is not found, reject");
                notifyEvent(8);
                return false;
            }
            // cashInOperation is not null here because enable sets it together with flagEnable
            // under the same lock.
            if (!d.getCurrency().equals(cashInOperation.getCurrency())) {
                log.info("Wrong currency, expect={}, obtained={}",
                        cashInOperation.getCurrency(), d.getCurrency());
                notifyEvent(8);
                return false;
            }
            if (!cashInOperation.canAccept(d)) {
                log.info("Denomination reject by cashInOperation: {}", d);
                notifyEvent(8);
                return false;
            }
        }
        return true;
    }

    /**
     * Routes to box number 0, the cash-in box created by createCashInBox.
     */
    protected void stack(Denomination d) {
        stack(d, (short) 0);
    }

    protected void stack(Denomination d, short boxNumber) { // Dispatch stacked denomination
        // A denomination that does not match this device class goes to the extra-acceptor
        // listeners, or is reported as a problem if there are none.
        if (correspondsTo(d)) {  //检测当前硬件类型对象是否和d 要求的纸币类型一致，比如当前硬件是硬币 ，d 要求纸币
            long to = getNormalAccTimeout();
            // With the default 1800 ms timeout, an item stacked 1000 ms after the last event 1
            // gives 1000 < 1800 and raises fraud marker 4; a timeout of zero or less turns the
            // check off.
            if (to > 0 && System.currentTimeMillis() - accTime < to) {
                notifyFraud(4);
            }
            log.info("Stack: {}, to={}", d, boxNumber);

            synchronized (eSync) {
                if (cashInOperation != null) {
                    BoxId boxId = new BoxId(getDeviceId().getDeviceClass(),
                            getDeviceId().getNumber(), boxNumber);
                    cashInOperation.onAccept(boxId, d);
                } else {
                    notifyProblem("Lost " + d + ", from disable: " + getIntervalActivityAsStr());
                }
            }
            // boxNumber indexes the store's box array, so it must be below the number of boxes;
            // the count update happens outside eSync.
            store.getStorage().add(store.getBoxes()[boxNumber], d, 1);
        } else if (!extraAcceptorListeners.isEmpty()) {
            log.info("Notify extra denomination: {}", d);
            for (ExtraAcceptorListener eal : extraAcceptorListeners) {
                eal.onExtraDenomination(d);
            }
        } else {
            notifyProblem("Can't process external " + MoneyFormatter.formatDenomination(d));
        }
    }


    //--------------------------------------------------------------------------

    /*
     * 检测面额 d 的类型是否与当前设备类型对应
     */
    protected boolean correspondsTo(Denomination d) {
        // Bill can corresponds only to cash inacceptor
        // Coin can corresponds only to coin acceptor
        return getDeviceId().getDeviceClass() == 3
                && d.getType() == 0
                || getDeviceId().getDeviceClass() == 4
                && d.getType() == 1;
    }

    /*
     * 获取当前冲货币信息
     */
    protected String getOperationCurrency() {
        // Returns null and reports a problem when no operation is attached.
        if (cashInOperation != null) {
            return cashInOperation.getCurrency();
        } else {
            notifyProblemOnce("Illegal state on request currency");
        }
        return null;
    }

    // Return BoxInfo of each box, keyed by box id
    protected Map<Integer, BoxInfo> getBoxInfos() {
        Map<Integer, BoxInfo> res = new HashMap<>();
        for (Box box : store.getBoxes()) {
            // Keyed by box id, so boxes that share an id would keep only the last one.
            res.put(new Integer(box.getId()), box.getBoxInfo());
        }
        return res;
    }

    private Map<Integer, BoxFeatures> getBoxFeatures() {
        Map<Integer, BoxFeatures> res = new HashMap<>();
        for (Map.Entry<Integer, BoxInfo> e : getBoxInfos().entrySet()) {
            BoxInfo info = e.getValue();
            // Features are copied from each box's BoxInfo type, capacity and feature mask.
            res.put(e.getKey(), new BoxFeatures(info.getType(), info.getCapacity(), info.getFeatures()));
        }
        return res;
    }

    protected DeviceInfo createDeviceInfo(String vendor, String proto,   //包含当前硬件接入的代号，厂商信息，协议号，
            String drvVersion, CashInfo2 cashInfo) { // Create standart DeviceInfo object
        // The given cash info becomes this driver's current one before the device info is built
        // from it.
        updateCashInfo(cashInfo);
        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
        di.setPort(port.asStr());
        di.setVendor(vendor);
        di.setProto(proto);
        di.setDriver(drvVersion);
        ru.torteza.hdw.handling.CashInfo ci = new ru.torteza.hdw.handling.CashInfo(
                cashInfo.getCurrencies(), cashInfo.getAllDenominations(), getBoxFeatures());
        di.setCashInfo(ci);
        return di;
    }

    @Override
    public void onChangeKeeper() {
        // Called back by the cash-in operation this driver registered with in enable.
        extStack = true;
    }

    protected boolean isKeeperChange() {
        // Returns true once per run of calls to onChangeKeeper, since several calls before a check
        // collapse into one.
        if (extStack) {
            log.info("Keeper change");
            extStack = false;
            return true;
        }
        return false;
    }

    /**
     * 获取配置文件中面额
     */
    //************************************************************************************
    /*
     * 首先在content 根据货币类型找到对应资源名称
     * 然后将  nominal key pair  value 存到properties
     * 再从properties 中获取  proString  --> value
     */
    protected final Map<Integer, Denomination> loadTable(String curr) {
        // A TreeMap, so the table is logged in ascending code order.
        Map<Integer, Denomination> res = new TreeMap<>();
        InputStream is = null;
        String path = "table_" + curr + ".properties"; //获取配置文件名称
        try {
            is = getClass().getResourceAsStream(path); // 根据文件名拿到配置文件
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);  //写入到properties 中
                for (String str : prop.stringPropertyNames()) {
                    String valStr = prop.getProperty(str); // 通过key 获取value
                    // Each entry is parsed on its own: "5=100" maps code 5 to the 100 nominal of
                    // curr, while a non-numeric key or value or an unknown nominal is reported and
                    // skipped.
                    try {
                        int key = Integer.parseInt(str);  // 编码
                        int val = Integer.parseInt(valStr); // 面额
                        res.put(key, CurrencyLookup.findDenomination(curr, val)); 
                    } catch (Exception ex) {
                        notifyProblemOnce("Error on parse " + path + ": " + ex.getMessage());
                    }
                }
            } else {
                // A missing resource is only logged, and an empty map is returned.
                log.error("Resource is not found: {}", path);
            }
        } catch (IOException ex) {
            notifyProblemOnce("Error on parse " + path + ": " + ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        log.info("Table: ");
        for (Map.Entry<Integer, Denomination> entry : res.entrySet()) {
            log.info("    {}->{}", entry.getKey(), entry.getValue());
        }
        log.info("--");
        return res;
    }

    protected void notifyConnErrorAndReset(Exception ex) {
        // The driver is marked safe before onError, so a thread blocked in awaitSafeState is
        // released.
        notifySafeState(true);
        onError(ex);
    }

    protected abstract void _run() throws InterruptedException;

    /**
     * Milliseconds; subclasses may override it, and a value of zero or less disables the fraud
     * timing check in stack.
     */
    protected long getNormalAccTimeout() {
        return 1800;
    }

    private void updateLastActivityChange() {
        lastActivityChange = System.currentTimeMillis();
    }

    private String getIntervalActivityAsStr() {
        long itv = System.currentTimeMillis() - lastActivityChange;
        // For example, 1500 ms since the last activity change formats as "1.50 s".
        return String.format("%.2f s", itv * 1.0 / 1000);
    }

    private void checkBusy() {
        // An operation stays attached from enable until awaitSafeState, so this rejects enabling
        // again before that call.
        if (cashInOperation != null) {
            throw new IllegalStateException("CashInModule is active");
        }
    }

}
