package ru.torteza.hdw.dev.cashacc.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.DenominationComparator;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.PayoutModule;
import ru.torteza.hdw.dev.cpd.CashInfo2;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.CashInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BaseBox;
import ru.torteza.storage.cash.BaseStore;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.BoxFeatures;
import ru.torteza.storage.cash.BoxInfo;
import ru.torteza.storage.cash.InternalStorage;
import ru.torteza.storage.io.Serializator;
import ru.torteza.storage.io.VoidSerializator;

/**
 * Base of the bill and coin acceptor drivers that take a log4j logger and keep no cash store on
 * disk: the acceptor logic of AbstractAcceptorDriver, with the driver's currency.
 */
public abstract class BaseCashAcceptorDriver extends AbstractAcceptorDriver {

    private final String currency;

    public BaseCashAcceptorDriver(DeviceId deviceId, SerialPort port, String currency, Logger log) {
        super(deviceId, port, new VoidSerializator(), LoggerFactory.getLogger(log.getName()));
        this.currency = currency;
    }

    public BaseCashAcceptorDriver(DeviceId deviceId, SerialPort port, Logger log) {
        this(deviceId, port, null, log);
    }

    @Override
    protected int getCashInBoxCapacity() {
        return 1000;
    }

    /**
     * A driver with a payout module keeps its payout box (id 1) after the cash-in box, as a
     * recycler places its recycle boxes. Called from the constructor, so getPayoutApi must not
     * read the subclass's fields.
     */
    @Override
    protected BaseStore createStore(Serializator serializator) {
        if (getPayoutApi() == null) {
            return super.createStore(serializator);
        }
        String title = getDeviceId().toString();
        InternalStorage storage = new InternalStorage(serializator, title);
        Box[] boxes = {createCashInBox(storage), new BaseBox((short) 1, new BoxInfo(1, null, 2), storage)};
        return new BaseStore(title, boxes, storage);
    }

    /**
     * A note the device routed to its payout store: credited like stack(d), counted in box 1.
     */
    protected void stackToPayout(Denomination d) {
        stack(d, (short) 1);
    }

    /**
     * The payout side of a recycling acceptor; null when the device has none.
     */
    public PayoutModule getPayoutApi() {
        return null;
    }

    /**
     * Device info for the denominations, with the cash boxes the device reports, keyed by box id.
     */
    protected DeviceInfo createDeviceInfo(String vendor, String proto, String drvVersion,
            Set<Denomination> denominations, Map<Integer, BoxInfo> boxes) {
        final DeviceInfo di = createDeviceInfo(vendor, proto, drvVersion, denominations);
        final Map<Integer, BoxFeatures> features = new HashMap<>();
        for (Map.Entry<Integer, BoxInfo> e : boxes.entrySet()) {
            BoxInfo info = e.getValue();
            features.put(e.getKey(), new BoxFeatures(info.getType(), info.getCapacity(), info.getFeatures()));
        }
        di.setCashInfo(new CashInfo(getCashInfo().getCurrencies(), getCashInfo().getAllDenominations(), features));
        return di;
    }

    /**
     * Device info for the denominations the device reports, all in this driver's currency.
     */
    protected DeviceInfo createDeviceInfo(String vendor, String proto, String drvVersion,
            Set<Denomination> denominations) {
        final SortedSet<Denomination> all = new TreeSet<>(new DenominationComparator());
        all.addAll(denominations);
        return createDeviceInfo(vendor, proto, drvVersion, new CashInfo2() {
            @Override
            public String getDefaultCurrency() {
                return currency;
            }

            @Override
            public Set<String> getCurrencies() {
                return currency == null ? Collections.<String>emptySet() : Collections.singleton(currency);
            }

            @Override
            public boolean supportsCurrency(String cur) {
                return cur != null && cur.equals(currency);
            }

            @Override
            public SortedSet<Denomination> getAllDenominations() {
                return all;
            }

            @Override
            public SortedSet<Denomination> getDenominations(String cur) {
                return supportsCurrency(cur) ? all : new TreeSet<>(new DenominationComparator());
            }
        });
    }
}
