package ru.torteza.hardware.epp.stubconsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.dev.epp.EntryListener;
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.hdw.dev.epp.EppDeviceRegistry;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.PinEntryListener;
import ru.torteza.hdw.dev.epp.PinRequest;
import ru.torteza.hdw.dev.epp.StaticUidStore;
import ru.torteza.io.serial.SerialPort;

/** The configured PIN pad type stubconsole takes its keys from standard input. */
class FactoryTest {

    private static final String PWK = "0123456789ABCDEFFEDCBA9876543210";

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final InputStream stdin = System.in;
    private EppDriver driver;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        Security.addProvider(new BouncyCastleProvider()); // as the program's Main does
        Path keys = dir.resolve("epp-keys.properties");
        Files.writeString(keys, "PWK=" + PWK + "\n");
        System.setProperty("epp.stub.keys.path", keys.toString());
        driver = EppDeviceRegistry.createDriver2("stubconsole", new SerialPort("none"),
                new StaticUidStore("1561830428902120", "156183042890212393600285"), new EppOptions2(0),
                LoggerFactory.getLogger("epp"));
        driver.getThreads().forEach(Thread::start);
    }

    @AfterEach
    void stop() {
        driver.getThreads().forEach(Thread::interrupt);
        System.setIn(stdin);
    }

    @Test
    void pinTypedOnStandardInputComesBackAsIso0PinBlock() throws Exception {
        assertTrue(HardwareLookup.lookup("epp").contains(Factory.DESCRIPTION));
        System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
        EppDevice epp = driver.getDevice();
        epp.startPinEntry(new PinRequest("4000001234567899", 0, new PinEntryListener() {
            public void onChar(char c) { events.add("char " + c); }
            public void onCode(int code) { events.add("code " + code); }
            public void onPinBlock(byte[] block) { events.add("block " + hex(block)); }
            public void onProgress(int error) { events.add("error " + error); }
        }));
        for (int i = 0; i < 4; i++) {
            assertEquals("char *", events.poll(5, TimeUnit.SECONDS));
        }
        String block = events.poll(5, TimeUnit.SECONDS);
        assertTrue(block.startsWith("block "), block);
        // ISO 9564 format 0: 04 1234 FF.. XOR 0000 and the 12 PAN digits left of the check digit.
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k = unhex(PWK + PWK.substring(0, 16));
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        assertArrayEquals(unhex("041234FEDCBA9876"), des.doFinal(unhex(block.substring(6))));
    }

    @Test
    void keysOfTheOpenModeReachTheListenerSetOnThePad() throws Exception {
        System.setIn(new ByteArrayInputStream("7\b\n".getBytes()));
        driver.getDevice().setListener(new EntryListener() {
            public void onChar(char c) { events.add("char " + c); }
            public void onCode(int code) { events.add("code " + code); }
        });
        assertEquals("char 7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("code 2", events.poll(5, TimeUnit.SECONDS));
        assertEquals("code 0", events.poll(5, TimeUnit.SECONDS));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
