package ru.torteza.hdw.dev.cashacc.impl;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.DenominationComparator;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.CashInfo2;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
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
