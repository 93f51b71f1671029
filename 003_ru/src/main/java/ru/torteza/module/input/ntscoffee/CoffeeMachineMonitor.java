/*
 * Reports a coffee machine to the server through a queued connector, then keeps it updated. On
 * start, run() enqueues an initial status of 0, the device info and one BoxInfo per container,
 * with divider degrees read from an XML form. It then loops while the thread is not interrupted:
 * each pass maps the machine mode to a status code, sends that code only when it differs from the
 * last one sent, and sends the fill amount of every container. The constructor installs a new
 * default CoffeeMachine, which run() reads back.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import coffee.machine.model.VersionData;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public final class CoffeeMachineMonitor implements Runnable {

    /**
     * 1000 * 60 * 30 = 1,800,000 ms, so polls are 30 minutes apart; the product fits in an int
     * before widening.
     */
    private static final long pollIntervalMs = 1000 * 60 * 30;

    private Logger log;

    private QueuedServerConnector connector;

    /**
     * Status code last sent to the server, or null before the first poll, so the first poll always
     * sends. For example, two polls in a row in mode 0 send status 2 only once.
     */
    private Integer lastStatus;

    public CoffeeMachineMonitor(QueuedServerConnector connector) {
        log = Logger.getLogger("app");
        // Stops events of the shared "app" logger from also reaching the appenders of its parent
        // loggers.
        log.setAdditivity(false);
        // Replaces the process-wide default instance, which run() and the task classes all read
        // through CoffeeMachine.getDefaultInstance().
        CoffeeMachine.setDefaultInstance(new CoffeeMachine());
        this.connector = connector;
    }

    @Override
    public final void run() {
        CoffeeMachine cm = CoffeeMachine.getDefaultInstance();
        // Status 0 is enqueued before the machine is queried, so the server has a status even if
        // the queries below fail.
        DeviceStatus ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 0);
        connector.enqueueDeviceStatus(ds);
        DeviceInfo di = new DeviceInfo(DeviceType.SimpleCoffeeMachine);
        di.setPort("127.0.0.1:2080");
        // Without a default instance only the bare device info is sent and run() returns at once
        // with no polling.
        if (cm != null) {
            try {
                VersionData vd = cm.getVersionData();
                if (vd != null) {
                    di.setSerial(vd.getSerialNumber());
                    di.setFirmware(vd.getFirmwareCoffeMachinne());
                    di.setInfo(vd.getSoftwareVersion());
                }
                // Device info is enqueued on both paths, so a failure in getVersionData still
                // registers the device, just without serial, firmware or info.
                connector.enqueueDeviceInfo(di);
            } catch (Exception ex) {
                connector.enqueueDeviceInfo(di);
                log.error(ex, ex);
            }
            try {
                // divider degree per box: item value is the 1-based box number, item image holds the divider
                Map<Integer, Short> divs = new HashMap<>();
                try {
                    // Any failure while loading or reading this form is swallowed, which leaves
                    // divs empty or partly filled; boxes then get a null divider degree.
                    File file = new File(PathUtils.getAppHome() + "/resources/utility/" + "coffee-fullness.xml");
                    Locale locale = Locale.getDefault();
                    Form form = FormLoader.loadFile(file);
                    // Exactly one screen is accepted, and only its first field is read, and only
                    // when that field is a SelectorField.
                    if (form.getScreenSequence().getScreens().size() != 1) {
                        throw new Exception("Wrong number of screens");
                    }
                    ScreenDescription sd = form.getScreenSequence().getScreens().get(0);
                    if (!sd.getSequence().getFields().isEmpty() && sd.getSequence().getFields().get(0) instanceof SelectorField) {
                        SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
                        if (sf.getItems() != null) {
                            for (SelectorItem si : sf.getItems()) {
                                try {
                                    // Example: an item with value "2" and image "100" stores key 1
                                    // with divider 2, because log10(100) = 2. An image of "50"
                                    // gives 1.69, truncated to 1. Items whose value or image is
                                    // not an integer are skipped one by one.
                                    divs.put(
                                        Integer.parseInt(si.getValue()) - 1,
                                        (short) (int) Math.log10(Integer.parseInt(si.getImage()))
                                    );
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Container keys are used directly as box numbers; they are matched against the
                // divider keys, which are the item values minus one.
                Map<Integer, Double> fullness = cm.getFullnessContainers();
                for (Integer idx : fullness.keySet()) {
                    BoxInfo bi = new BoxInfo();
                    bi.setBoxNumber(idx.shortValue());
                    bi.setCurrency("");
                    bi.setNominal(new Short("0"));
                    bi.setDeviceClass(DeviceClass.CoffeeDispenser.getCode());
                    bi.setDeviceType(DeviceType.SimpleCoffeeMachine.getName());
                    bi.setDeviceNumber((short) 0);
                    bi.setTitle(CoffeeUtils.getBoxLabel(idx));
                    String[] parts = CoffeeUtils.getIngredientParts(idx);
                    // The unit comes from the second ingredient part, when there is one; otherwise
                    // it is left unset.
                    if (parts != null && parts.length > 1) {
                        bi.setUnit(parts[1]);
                    }
                    // Map.get returns null for a box with no divider entry, so the divider degree
                    // is sent as null.
                    bi.setDividerDegree(divs.get(idx));
                    connector.enqueueBoxInfo(bi);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
                    // Mode 0 maps to status 2, mode -1 to 3, mode 1001 to 4, and every other mode
                    // to 0.
                    if (status.getMode() == 0) {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 2);
                    } else if (status.getMode() == -1) {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 3);
                    } else if (status.getMode() == 1001) {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 4);
                    } else {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 0);
                    }
                    if (lastStatus == null || lastStatus != ds.getStatus()) {
                        lastStatus = ds.getStatus();
                        connector.enqueueDeviceStatus(ds);
                    }
                    // Amounts are sent on every poll whether or not they changed; intValue
                    // truncates, so 73.9 becomes 73.
                    Map<Integer, Double> amounts = cm.getFullnessContainers();
                    for (Integer boxNumber : amounts.keySet()) {
                        BoxAmount ba = new BoxAmount();
                        ba.setBoxNumber(boxNumber.shortValue());
                        ba.setAmount(amounts.get(boxNumber).intValue());
                        ba.setDeviceClass(DeviceClass.CoffeeDispenser.getCode());
                        ba.setDeviceNumber((short) 0);
                        connector.enqueueBoxAmount(ba);
                    }
                } catch (Exception ex) {
                    log.error(ex, ex);
                    // Any failure in a poll is reported as status 1, with the same rule of sending
                    // only on change as a normal status.
                    ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 1);
                    if (lastStatus == null || lastStatus != ds.getStatus()) {
                        lastStatus = ds.getStatus();
                        connector.enqueueDeviceStatus(ds);
                    }
                }
                // The sleep follows every pass, whether it succeeded or failed.
                ThreadUtil.sleep(pollIntervalMs);
            }
        } else {
            connector.enqueueDeviceInfo(di);
            log.error("No instance of CoffeeMachine");
        }
    }

}
