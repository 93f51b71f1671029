/*
 * Keeps the PIN, MAC and encryption working keys of a CryptoProvidersRing in step with key check
 * values held in a PropertiesStorage. Each update method loads a new working key into the matching
 * provider, reads the provider's KCV and stores it as hex under that key's property name. Each
 * check method compares the current KCV with that stored value, but only after the provider's
 * master key KCV has been read.
 */
package ru.torteza.crypto;

import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.utils.PropertiesStorage;
import ru.torteza.utils.ByteUtils;

public class KeysUpdateHelper {
    private final CryptoProvidersRing ring;
    private final PropertiesStorage settingsStorage;
    protected final Logger log;

    /**
     * Property names under which the hex check values are stored; each kind of key has its own
     * name, so updating one never overwrites another's value.
     */
    private static final String SETTING_MAC_KCV = "macKCV";
    private static final String SETTING_PIN_KCV = "pinKCV";
    private static final String SETTING_ENC_KCV = "encKCV";

    public KeysUpdateHelper(
            CryptoProvidersRing ring,
            PropertiesStorage settingsStorage,
            Logger log) {
        this.ring = ring;
        this.settingsStorage = settingsStorage;
        this.log = log;
    }

    /**
     * Returns true only when a KCV is stored under prop and it equals the provider's current
     * working key KCV. A failing master key read is logged and rethrown to the caller. Any error
     * during the comparison itself is logged and becomes false, and so does a missing property.
     */
    private boolean checkKey(CryptoProvider cp, String prop) throws Exception {
        boolean res = false;

        // Проверяем, что мастер-ключ считывается, чтобы можно было выполнить настоящую проверку
        try {
            cp.getMasterKeyKCV();  // TODO: Какой-нибудь более технологичный способ проверки мастер-ключа ???
        } catch(Exception ex) {
            log.error("Error check master key:"+ex.getMessage());
            throw ex;
        }

        // Мастер-ключ прочитан успешно, приступаем к проверке
        try {
            if(settingsStorage.getProperties().containsKey(prop)) {
                byte[] kcv = cp.getKeyKCV();
                // The stored value is hex text, so it is decoded to bytes before Arrays.equals,
                // which compares lengths as well as contents.
                byte[] kcv2 = ByteUtils.convertFromHex(settingsStorage.getProperties().getProperty(prop));
                if(Arrays.equals(kcv, kcv2)) {
                    log.debug("check " + "OK");
                    res = true;
                } else {
                    log.debug("check " + "FAIL");
                }
            } else {
                log.error("No KCV");
            }
        } catch(Exception ex) {
            log.error("Error check key:"+ex.getMessage());
        }

        return res;
    }

    public boolean checkPinKey() throws Exception {
        log.debug("Check PIN key");
        return checkKey(ring.getPinCryptoProvider(),SETTING_PIN_KCV);
    }

    public boolean checkMacKey() throws Exception {
        log.debug("Check MAC key");
        return checkKey(ring.getMacCryptoProvider(),SETTING_MAC_KCV);
    }

    public boolean checkEncKey() throws Exception {
        log.debug("Check ENC key");
        return checkKey(ring.getEncryptCryptoProvider(),SETTING_ENC_KCV);
    }

    /**
     * The finally block closes the provider even when setting the key or reading its KCV throws.
     * In that case setProperty is never reached, so the previously stored KCV stays.
     */
    public void updatePinKey(byte[] key) throws Exception {
        CryptoProvider cp = ring.getPinCryptoProvider();
        try {
            cp.open();
            log.debug("Set work key for PIN");
            cp.setWorkingKey(key);
            byte[] kcv = cp.getKeyKCV();
            settingsStorage.getProperties().setProperty(SETTING_PIN_KCV, ByteUtils.toHexString(kcv));
            log.debug("done");
        } finally {
            cp.close();
        }
    }

    public void updateMacKey(byte[] key) throws Exception {
        MacCryptoProvider cp = ring.getMacCryptoProvider();
        try {
            cp.open();
            log.debug("Set work key for MAC");
            cp.setWorkingKey(key);
            byte[] kcv = cp.getKeyKCV();
            settingsStorage.getProperties().setProperty(SETTING_MAC_KCV, ByteUtils.toHexString(kcv));
            log.debug("done");
        } finally {
            cp.close();
        }
    }

    public void updateEncKey(byte[] key) throws Exception {
        EncryptCryptoProvider cp = ring.getEncryptCryptoProvider();
        try {
            cp.open();
            log.debug("Set work key for ENC");
            cp.setWorkingKey(key);
            byte[] kcv = cp.getKeyKCV();
            settingsStorage.getProperties().setProperty(SETTING_ENC_KCV, ByteUtils.toHexString(kcv));
            log.debug("done");
        } finally {
            cp.close();
        }
    }
}
