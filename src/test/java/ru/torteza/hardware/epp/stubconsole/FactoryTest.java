/*
 * Builds the stubconsole PIN pad driver through EppDeviceRegistry with a temporary key file. It
 * runs that driver against the card module's PinEntryProcessor and EppCryptoProvider, feeding
 * keystrokes by replacing standard input. Each test starts the driver's threads in start and
 * interrupts them in stop, which also restores standard input and clears the key path property.
 * PIN blocks and encryptions are compared with two-key triple DES computed locally by des.
 */
package ru.torteza.hardware.epp.stubconsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ru.torteza.cards.v2.module.NotificationsQueue;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.crypto.EppCryptoProvider;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.dev.epp.EntryListener;
import ru.torteza.hdw.dev.epp.EppDeviceRegistry;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.StaticUidStore;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.pincode.PinEntryBypassedException;
import ru.torteza.pincode.PinEntryProcessor;

/** The configured PIN pad type stubconsole takes its keys from standard input. */
class FactoryTest {

    /**
     * Hex forms of the two-key triple DES keys written to the key file: PWK decrypts the PIN
     * blocks here, and EMK wraps the working key loaded in the crypto test.
     */
    private static final String PWK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String EMK = "00112233445566778899AABBCCDDEEFF";

    /**
     * The ui proxy adds PIN masks here and the open-mode listener adds keys; the tests read them
     * back.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Saved once per test instance so that stop can restore the real standard input after a test
     * replaces it.
     */
    private final InputStream stdin = System.in;
    private EppDriver driver;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // Adding a provider that is already installed does nothing, so calling this before every
        // test has no further effect.
        Security.addProvider(new BouncyCastleProvider()); // as the program's Main does
        NotificationsQueue.start(Logger.getLogger("card")); // as the card module does
        Path keys = dir.resolve("epp-keys.properties");
        Files.writeString(keys, "PWK=" + PWK + "\nEMK=" + EMK + "\n");
        // Points the stub pad at the key file just written; it is set before the driver is
        // created.
        System.setProperty("epp.stub.keys.path", keys.toString());
        driver = EppDeviceRegistry.createDriver("stubconsole", new SerialPort("none"),
                new StaticUidStore("1561830428902120", "156183042890212393600285"), new EppOptions2(0),
                LoggerFactory.getLogger("epp"));
        driver.getThreads().forEach(Thread::start);
    }

    @AfterEach
    void stop() {
        driver.getThreads().forEach(Thread::interrupt);
        System.setIn(stdin);
        System.clearProperty("epp.stub.keys.path");
    }

    @Test
    void pinTypedOnStandardInputComesBackAsIso0PinBlock() throws Exception {
        // The stubconsole factory's description must be among the epp types that the lookup
        // reports.
        assertTrue(HardwareLookup.lookup("epp").contains(Factory.DESCRIPTION));
        System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
        // The PAN 4000001234567899 without its check digit is 400000123456789, and its rightmost
        // 12 digits give the field 0000000123456789. XOR with 041234FFFFFFFFFF gives
        // 041234FEDCBA9876.
        byte[] block = new PinEntryProcessor(driver.getDevice(), ui()).getPinBlock("4000001234567899");
        // One mask per digit typed, each one star longer, collected from onPinEdit by the proxy.
        assertEquals("[*, **, ***, ****]", events.toString());
        // ISO 9564 format 0: 04 1234 FF.. XOR 0000 and the 12 PAN digits left of the check digit.
        assertArrayEquals(unhex("041234FEDCBA9876"), des(Cipher.DECRYPT_MODE, unhex(PWK), block));
    }

    @Test
    void pinStartingWithZeroKeepsItsZeroInThePinBlock() throws Exception {
        // The leading 0 counts as a PIN digit, so the PIN field is 040123FFFFFFFFFF and XOR with
        // the same PAN field gives 040123FEDCBA9876.
        System.setIn(new ByteArrayInputStream("0123\n".getBytes()));
        byte[] block = new PinEntryProcessor(driver.getDevice(), ui()).getPinBlock("4000001234567899");
        assertArrayEquals(unhex("040123FEDCBA9876"), des(Cipher.DECRYPT_MODE, unhex(PWK), block));
    }

    @Test
    void escapeOnThePadIsABypassNotAMalfunction() {
        // Byte 27 is ESC; it must end the entry with PinEntryBypassedException, not any other
        // error.
        System.setIn(new ByteArrayInputStream(new byte[] {27}));
        assertThrows(PinEntryBypassedException.class,
                () -> new PinEntryProcessor(driver.getDevice(), ui()).getPinBlock("4000001234567899"));
    }

    /** The screen confirms every event at once and keeps the PIN masks it is shown. */
    private UserInterfaceEventListener ui() {
        // Each onEvent call runs its Runnable argument at once, as a user confirming would.
        // onPinEdit masks go to events, and any other call does nothing and returns null.
        return (UserInterfaceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UserInterfaceEventListener.class}, (proxy, m, args) -> {
                    if (m.getName().equals("onEvent")) {
                        ((Runnable) args[1]).run();
                    } else if (m.getName().equals("onPinEdit")) {
                        events.add((String) args[0]);
                    }
                    return null;
                });
    }

    @Test
    void cardModuleLoadsAWorkKeyUnderItsMasterKeyAndEncryptsWithIt() throws Exception {
        // A 16-byte work key in the clear; the pad only ever receives it encrypted under EMK.
        byte[] ewk = unhex("1F2E3D4C5B6A79880123456789ABCDEF");
        byte[] data = unhex("0011223344556677");
        EppCryptoProvider crypto = new EppCryptoProvider(driver.getDevice(), KeyTag.EncryptKey, Logger.getLogger("epp"));
        crypto.open();
        // The key is handed over wrapped under EMK, so the pad has to unwrap it before the
        // encryptions below can match.
        crypto.setWorkingKey(des(Cipher.ENCRYPT_MODE, unhex(EMK), ewk));
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, ewk, data), crypto.encrypt(data));
        assertArrayEquals(data, crypto.decrypt(crypto.encrypt(data)));
        // The check value is the first 3 bytes of 8 zero bytes encrypted under the work key.
        assertArrayEquals(Arrays.copyOf(des(Cipher.ENCRYPT_MODE, ewk, new byte[8]), 3), crypto.getKeyKCV());
        crypto.close();
    }

    @Test
    void keysOfTheOpenModeReachTheListenerSetOnThePad() throws Exception {
        // A digit, a backspace and a newline; the listener must receive the digit as a char and
        // the other two as codes 2 and 0.
        System.setIn(new ByteArrayInputStream("7\b\n".getBytes()));
        driver.getDevice().setListener(new EntryListener() {
            public void onChar(char c) { events.add("char " + c); }
            public void onCode(int code) { events.add("code " + code); }
        });
        // Each poll waits up to 5 seconds; a key that never arrives yields null and fails the
        // assertion.
        assertEquals("char 7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("code 2", events.poll(5, TimeUnit.SECONDS));
        assertEquals("code 0", events.poll(5, TimeUnit.SECONDS));
    }

    /** Two-key triple DES, ECB. */
    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        // Pads the 16-byte key to 24 bytes and copies its first half to the end, giving K1 K2 K1
        // as DESede needs. With NoPadding the data must be a multiple of 8 bytes.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(mode, new SecretKeySpec(k, "DESede"));
        return des.doFinal(data);
    }

    private static byte[] unhex(String s) {
        // Two hex digits make each byte; an odd trailing digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
