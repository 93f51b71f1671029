/*
 * Checks that EppCryptoProvider pads a short block with zeros before it hands the block to the PIN
 * pad's cipher. Dynamic proxies stand for the device and for its crypto interface.
 */
package ru.torteza.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.hdw.dev.epp.EppCrypto;
import ru.torteza.hdw.dev.epp.EppDevice;

class EppCryptoProviderTest {

    @Test
    void encryptHandsThePinPadTheZeroPaddedBlock() throws Exception {
        // the PIN pad's cipher here hands back what it is given
        EppCrypto crypto = (EppCrypto) Proxy.newProxyInstance(EppCrypto.class.getClassLoader(),
                new Class<?>[] {EppCrypto.class},
                (p, m, a) -> "encryptBlock".equals(m.getName()) ? a[0] : null);
        // The device proxy answers only getCrypto; every other call returns null.
        EppDevice epp = (EppDevice) Proxy.newProxyInstance(EppDevice.class.getClassLoader(),
                new Class<?>[] {EppDevice.class},
                (p, m, a) -> "getCrypto".equals(m.getName()) ? crypto : null);
        EppCryptoProvider provider = new EppCryptoProvider(epp, null, Logger.getLogger("test"));
        // open comes before encrypt, and close runs in finally, so the provider is closed even
        // when the assertion fails.
        provider.open();
        try {
            // Three bytes go in, so five zero bytes complete the 8-byte block, and the echoing
            // cipher returns that block unchanged.
            assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, provider.encrypt(new byte[] {1, 2, 3}));
        } finally {
            provider.close();
        }
    }
}
