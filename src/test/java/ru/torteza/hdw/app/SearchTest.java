package ru.torteza.hdw.app;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The console hardware search: it lists the known device types, then scans the serial ports (all
 * of this machine's are denied through port.deny, so no real device is probed) and reports.
 */
class SearchTest {

    @Test
    void listsTheDeviceTypesAndReportsThePortSearch() throws Exception {
        String model = System.getProperty("sun.arch.data.model");
        assumeTrue(Search.class.getResource("/ru/torteza/io/libs/commlogic-" + model + ".so") != null,
                "the commlogic stand-in is built with gcc");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setProperty("port.deny", "/dev/");
        System.setOut(new PrintStream(buf, true));
        try {
            Search.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("port.deny");
        }
        String text = buf.toString();
        assertTrue(text.contains("DeviceDescription{category='bvr', type='ccnet'"), text);
        assertTrue(text.contains("Serial ports is not found") || text.contains("<<=================="), text);
    }
}
