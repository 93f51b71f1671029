/*
 * Keeps PIN, MAC and encryption keys in a properties file named by the system property
 * epp.stub.keys.path and serves them through three DES crypto providers built on one shared
 * PropertiesStorage. The constructor loads the file and opens the providers. loadMasterKey and
 * loadWorkKey pass keys to the provider chosen by KeyTag and return its check value, while getKcv
 * reads check values back by numeric id. getSerial lists the stored entries, and reset empties the
 * storage and writes it back.
 */
package ru.torteza.hardware.epp.stub.init;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.crypto.CryptoProvider;
import ru.torteza.crypto.DESCryptoProvider;
import ru.torteza.crypto.MacCryptoProvider;
import ru.torteza.hdw.InitException;
import ru.torteza.hdw.dev.epp.KeyNotFoundException;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.UidStore;
import ru.torteza.hdw.dev.epp.init.InitDeviceBase;
import ru.torteza.hdw.dev.epp.init.ManualKeyIn;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.utils.PropertiesStorage;
import ru.torteza.utils.PropertiesStorageImpl;

public class Initializator extends InitDeviceBase {

    private PropertiesStorage stor;

    private final Logger  log;
    private File propFile;

    /**
     * Names handed in pairs to the providers below, one for the master key and one for the work
     * key, e.g. PMK and PWK for PIN.
     */
    private static final String PIN_MASTER_KEY = "PMK";
    private static final String MAC_MASTER_KEY = "MMK";
    private static final String ENC_MASTER_KEY = "EMK";
    private static final String PIN_WORK_KEY = "PWK";
    private static final String MAC_WORK_KEY = "MAC";
    private static final String ENC_WORK_KEY = "EWK";

    CryptoProvider pinCP ;
    MacCryptoProvider macCP ;
    MacCryptoProvider encCP ;



    public Initializator(SerialPort port, UidStore store, Locale locale, Logger log) {
        if (log == null) throw new NullPointerException("Logger");
        this.log = log;

        // With the property unset, filename is null and new File throws NullPointerException.
        String filename = System.getProperty("epp.stub.keys.path");
        propFile = new File(filename);
        try {
            stor = new PropertiesStorageImpl(propFile);
        }
        catch (IOException ex) {
            // A missing or unreadable file becomes an unchecked exception, so construction fails
            // outright.
            throw new NullPointerException("epp-stub-device prop file not found");
        }

        stor.getProperties();

        pinCP =  new DESCryptoProvider(stor, PIN_MASTER_KEY, PIN_WORK_KEY);
        macCP =  new DESCryptoProvider(stor, MAC_MASTER_KEY, MAC_WORK_KEY);
        encCP =  new DESCryptoProvider(stor, ENC_MASTER_KEY, ENC_WORK_KEY);

        try {
            pinCP.open();
            macCP.open();
            encCP.open();
        }
        catch (Exception ex) {

        }

    }


    /**
     * Builds a text report of the key file's absolute path and each stored entry as "name: value",
     * one per line, in the map's iteration order.
     */
    @Override
    public String getSerial() throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append("Информация:\n");
        sb.append("    Файл ключей: ").append(propFile.getAbsolutePath()).append("\n");
        sb.append("\n");
        sb.append("Информация о ключах:\n");

        for (Map.Entry<Object, Object> p : stor.getProperties().entrySet())
            sb.append("    ").append(p.getKey()).append(": ").append(p.getValue()).append("\n");
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public void reset() throws IOException, InitException {
        log.info("Clear device");
        stor.getProperties().clear();
        stor.store();
    }



    @Override
    public void initialize() throws IOException, InitException {

    }

    /**
     * True only for a non-null array with at least one byte; loadMasterKey needs this for at least
     * one part.
     */
    private boolean keyExist(byte[] key) {
        return key != null && key.length != 0;
    }

    /**
     * Null passes so a part may be left out; otherwise the length must be a positive multiple of
     * 8, e.g. 16 bytes passes and 12 fails.
     */
    private boolean keyValid(byte[] key) {
        return key == null || key.length > 0 && key.length % 8 == 0;
    }

    /**
     * Only lengths are compared, and only when both parts are given; a missing part matches
     * anything.
     */
    private boolean compareKeys(byte[] key1, byte[] key2) {
        if (key1 == null || key2 == null)
            return true;

        return key1.length == key2.length;
    }


    /**
     * Picks the provider by tag and its master or work check value; every failure, including the
     * not-found case thrown inside the try, leaves as an IOException wrapping the cause.
     */
    private byte[] getKcv(KeyTag keyTag, boolean master) throws KeyNotFoundException, IOException {
        try {
        byte[] res = null;
        switch (keyTag) {
            case PinKey:
                res = master ? pinCP.getMasterKeyKCV() : pinCP.getKeyKCV();
                break;
            case MacKey:
                res = master ? macCP.getMasterKeyKCV() : macCP.getKeyKCV();
                break;
            case EncryptKey:
                res = master ? encCP.getMasterKeyKCV() : encCP.getKeyKCV();
                break;
        }

            if (res == null || res.length <= 0)
                throw new KeyNotFoundException(keyTag.name());

            // Keeps the first three bytes, e.g. bytes 0 to 2 of an 8-byte value; a shorter value
            // is padded with zeros to three bytes.
            return Arrays.copyOfRange(res, 0, 3);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The check value of the PIN master key.
     */
    @Override
    public byte[] getKeyCheck() throws IOException, InitException {
        return getKcv(0);
    }

    /**
     * The stand-in has no PIN entry of its own while it is initialized.
     */
    @Override
    public byte[] getPinBlock() throws IOException, InitException {
        throw new InitException("PIN block is not supported");
    }

    /**
     * The check value of the PIN work key.
     */
    @Override
    public byte[] getKeyDigest() throws IOException, InitException {
        return getKcv(3);
    }

    /**
     * Ids 0 to 2 are master keys and 3 to 5 work keys, each in PIN, MAC, encryption order;
     * getKeyCheck uses 0 and getKeyDigest 3. Only an unknown id reaches the catch and becomes an
     * InitException, since a missing key already arrives as an IOException.
     */
    public byte[] getKcv(int id) throws IOException, InitException {
        try {
            switch (id) {
                case 0: return getKcv(KeyTag.PinKey, true);
                case 1: return getKcv(KeyTag.MacKey, true);
                case 2: return getKcv(KeyTag.EncryptKey, true);

                case 3: return getKcv(KeyTag.PinKey, false);
                case 4: return getKcv(KeyTag.MacKey, false);
                case 5: return getKcv(KeyTag.EncryptKey, false);

                default: throw new KeyNotFoundException("Key "+id + " not found");
            }
        } catch (KeyNotFoundException ex) {
            throw new InitException(ex.getMessage());
        }
    }

    /**
     * Checks the parts before touching a provider: setPart of 16 bytes with xorPart null passes,
     * while 16 and 8 bytes fail the length check. Returns the provider's full master check value,
     * not the three-byte form of getKcv; provider errors are wrapped in InitException.
     */
    public byte[] loadMasterKey(KeyTag keyTag, byte[] setPart, byte[] xorPart, boolean overwrite) throws IOException, InitException {

        if (!keyExist(setPart) && !keyExist(xorPart))
            throw new InitException("Ни одна из частей ключа не указана");

        if (!keyValid(setPart))
            throw new InitException("Часть 'set' невалидна");
        if (!keyValid(xorPart))
            throw new InitException("Часть 'xor' невалидна");
        if (!compareKeys(setPart, xorPart))
            throw new InitException("Длина ключей не совпадает");

        try {

            switch (keyTag) {
                case PinKey:
                    pinCP.setMasterKey(setPart, xorPart);
                    return pinCP.getMasterKeyKCV();

                case MacKey:
                    macCP.setMasterKey(setPart, xorPart);
                    return macCP.getMasterKeyKCV();

                case EncryptKey:
                    encCP.setMasterKey(setPart, xorPart);
                    return encCP.getMasterKeyKCV();
            }

            // Reached only for a tag outside the three handled cases.
            return null;
        }
        catch (Exception e) {
            throw new InitException(e);
        }
    }

    /**
     * Only null is rejected; length and contents are left to the provider. Returns the chosen
     * provider's full work-key check value.
     */
    public byte[] loadWorkKey(KeyTag keyTag, byte[] keyCryptogram) throws IOException, InitException {

        if (keyCryptogram == null)
            throw new InitException("Не задан ключ");

        try {

            switch (keyTag) {
                case PinKey:
                    pinCP.setWorkingKey(keyCryptogram);
                    return pinCP.getKeyKCV();

                case MacKey:
                    macCP.setWorkingKey(keyCryptogram);
                    return macCP.getKeyKCV();

                case EncryptKey:
                    encCP.setWorkingKey(keyCryptogram);
                    return encCP.getKeyKCV();
            }

            return null;
        }
        catch (Exception e) {
            throw new InitException(e);
        }
    }

    public ManualKeyIn getManualKeyInApi() {
        return null;
    }

}
