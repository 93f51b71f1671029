/*
 * Builds a TreasurerKkmDriver2 on a serial port that is never opened, then replaces the protocol
 * object inside it and inside its line printer with a Register that answers every overridden
 * command with 0 and records each item's price. A group operation with one child of 1400 and a
 * cash total of 1500 is printed through the private printFiscalCheck, called by reflection. The
 * recorded prices must be 1400 and then 100. Because the fields and the method are found by name,
 * renaming protocol, linePrinter or printFiscalCheck makes this test fail at run time with a
 * reflection exception.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * The items of a group operation's fiscal check on a Treasurer register: each child, then the
 * comm-service item, then the commission, so the items add up to the cash paid.
 */
class TreasurerGroupCheckTest {

    /**
     * Reports the register as available and without error whatever the driver asks, so neither
     * state stops the check.
     */
    private static final KkmStatusQuery CONTROL = new KkmStatusQuery() {
        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean hasError() {
            return false;
        }
    };

    /** Answers every command of the check with 0 and keeps the price of each item. */
    static final class Register extends TreasurerKkmDriver {
        /**
         * Prices in the order addPosition was called; the other overridden commands leave no
         * record.
         */
        final List<Integer> items = new ArrayList<>();

        Register() {
            super(new SerialPort("fake"));
        }

        @Override
        public int startDocument(byte flag, byte checkType) {
            return 0;
        }

        @Override
        public int addPosition(byte flag, int price, int count, int positionPrice, byte taxType, int taxSum,
                byte section, byte isk, byte calcMethod, byte discountSign, int discountInfo, String name) {
            items.add(price);
            return 0;
        }

        @Override
        public int registerPayment(byte flag, byte payType, int sum) {
            return 0;
        }

        @Override
        public int cancelPayment(byte flag, byte payType, int sum) {
            return 0;
        }

        @Override
        public int printLine(String text) {
            return 0;
        }

        @Override
        public int printDisplayText(String data) {
            return 0;
        }

        @Override
        public int printFormattedText(String text, int font, int spacing, int brightness) {
            return 0;
        }

        @Override
        public int cutPaper(byte cutType) {
            return 0;
        }
    }

    /**
     * Read once per test instance, before the test changes app.home, and handed back to
     * HeadlessSkin.restore after each test.
     */
    private final String appHome = System.getProperty("app.home");

    @AfterEach
    void restoreAppHome() {
        HeadlessSkin.restore("app.home", appHome);
    }

    /**
     * getDeclaredField looks only in the runtime class of target, so the field must be declared
     * there and not inherited from a superclass.
     */
    private static void put(Object target, String field, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    void commServiceOfAGroupIsOneItem(@TempDir Path home) throws Exception {
        // Set before the driver is built, so the driver sees the empty temporary directory.
        System.setProperty("app.home", home.toString());
        TreasurerKkmDriver2 driver = new TreasurerKkmDriver2(new SerialPort("ttyS9"), new KkmOptions(), CONTROL);
        Register register = new Register();
        put(driver, "protocol", register);
        // The line printer holds its own protocol reference; replacing it too makes the text
        // printed during the check reach the Register as well.
        Field printer = TreasurerKkmDriver2.class.getDeclaredField("linePrinter");
        printer.setAccessible(true);
        put(printer.get(driver), "protocol", register);

        Service service = new Service(7);
        service.setName("Mobile");
        GroupOperation group = new GroupOperation();
        group.setService(service);
        group.setChildOperations(Collections.singletonList(new ChildOperation(service, new Sum(1400), new Sum(0), 1, 1)));
        // 1400 to the child and 100 for the comm service, 1500 paid in cash
        group.setSumResult(new SumResult(new Sum(1500), new Sum(0), new Sum(1400), new Sum(1400), new Sum(0),
                new Sum(0), null, new Sum(100)));
        RenderData data = new RenderData();
        data.setDeviceClass(DeviceType.TreasurerKkm.getDeviceClass());

        Method check = TreasurerKkmDriver2.class.getDeclaredMethod("printFiscalCheck", Operation.class, RenderData.class,
                boolean.class);
        check.setAccessible(true);
        // Called with false as the boolean argument; the return value is ignored and only the
        // recorded items are checked.
        check.invoke(driver, group, data, false);

        // 1400 + 100 = 1500, the cash in the SumResult, with the comm-service item after the
        // child's item.
        assertEquals(List.of(1400, 100), register.items);
    }
}
