/*
 * Checks and replaces the working keys of the PIN, MAC and encryption providers in a
 * CryptoProvidersRing, keeping each key's KCV in a settings store under a fixed property name. An
 * update opens the provider, loads the key cryptogram, reads back the KCV and records it, closing
 * the provider even on failure. A check compares the provider's current KCV with the recorded one,
 * so it can pass only after a value has been recorded.
 */
package ru.torteza.crypto;

import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.utils.PropertiesStorage;
import ru.torteza.utils.b;

public class KeysUpdateHelper {
    private final CryptoProvidersRing ring;
    private final PropertiesStorage settingsStorage;
    protected final Logger log;
    private static final String SETTING_MAC_KCV = "macKCV";
    private static final String SETTING_PIN_KCV = "pinKCV";
    private static final String SETTING_ENC_KCV = "encKCV" ;

    public KeysUpdateHelper(CryptoProvidersRing ring, PropertiesStorage settingsStorage, Logger log) {
        this.ring = ring;
        this.settingsStorage = settingsStorage;
        this.log = log;
    }

    /**
     * Two stages with different failure handling: a failing master-key KCV is logged and rethrown,
     * while any problem in the working-key stage, including a missing property, is logged and
     * returns false.
     */
    private boolean checkKey(CryptoProvider cp, String prop) throws Exception {
        try {
            /* Проверяем наличие мастер-ключа, при ошибке пробрасываем исключение */
            cp.getMasterKeyKCV();
        } catch (Exception ex) {
            log.error("Error check master key:" + ex.getMessage());
            throw ex;
        }
        try {
            if (settingsStorage.getProperties().containsKey(prop)) {
                // No open call comes first; this holds for DESCryptoProvider and
                // EppCryptoProvider, whose getKeyKCV needs no open session.
                byte[] kcv = cp.getKeyKCV();
                byte[] kcv2 = b.convertFromHex(settingsStorage.getProperties().getProperty(prop));
                // Arrays.equals compares both length and content, so a 3-byte software KCV matches
                // only a stored value of the same 3 bytes.
                if (Arrays.equals(kcv, kcv2)) {
                    log.debug("check OK");
                    return true;
                }
                log.debug("check FAIL");
            } else {
                log.error("No KCV");
            }
        } catch (Exception ex) {
            log.error("Error check key:" + ex.getMessage());
        }
        return false;
    }

    public boolean checkPinKey() throws Exception {
        log.debug("Check PIN key");
        return checkKey(ring.getPinCryptoProvider(), SETTING_PIN_KCV);
    }

    public boolean checkMacKey() throws Exception {
        log.debug("Check MAC key");
        return checkKey(ring.getMacCryptoProvider(), SETTING_MAC_KCV);
    }
    public boolean checkEncKey() throws Exception {
        log.debug("Check ENC key");
        return checkKey(ring.getEncryptCryptoProvider(), SETTING_ENC_KCV);
    }

    /**
     *
     * @param key Рабочий ключ в виде шифрограммы
     */
    public void updatePinKey(byte[] key) throws Exception {
        CryptoProvider cp = ring.getPinCryptoProvider();

        try {
            cp.open();
            log.debug("Set work key for PIN");
            cp.setWorkingKey(key);
            // The KCV is read while the provider is still open and then set in settingsStorage's
            // properties. No store() call follows in this method, so the value stays in memory
            // only.
            byte[] kcv = cp.getKeyKCV();
            settingsStorage.getProperties().setProperty(SETTING_PIN_KCV, b.toHexString(kcv));
            log.debug("done");
        } finally {
            cp.close();
        }
    }

    /**
     * Same open, load, KCV and record sequence as updatePinKey, applied to the MAC provider and
     * macKCV.
     */
    public void updateMacKey(byte[] key) throws Exception {
        MacCryptoProvider cp = ring.getMacCryptoProvider();

        try {
            cp.open();
            log.debug("Set work key for MAC");
            cp.setWorkingKey(key);
            byte[] kcv = cp.getKeyKCV();
            settingsStorage.getProperties().setProperty(SETTING_MAC_KCV, b.toHexString(kcv));
            log.debug("done");
        } finally {
            cp.close();
        }
    }

    /**
     * Same sequence again for the encryption provider, recording encKCV.
     */
    public void updateEncKey(byte[] key) throws Exception {
        EncryptCryptoProvider cp = ring.getEncryptCryptoProvider();
        try {
            cp.open();
            log.debug("Set work key for ENC");
            cp.setWorkingKey(key);
            byte[] kcv = cp.getKeyKCV();
            settingsStorage.getProperties().setProperty(SETTING_ENC_KCV, b.toHexString(kcv));
            log.debug("done");
        } finally {
            cp.close();
        }
    }
}
