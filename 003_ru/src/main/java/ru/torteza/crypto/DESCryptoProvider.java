/*
 * Keeps a master key and a working key as hex strings in a properties storage under the configured
 * names, and uses them in software for encryption, decryption, MACs and key check values. open and
 * close only toggle a flag: the key setters, encrypt, decrypt and both mac methods require it, but
 * the KCV getters do not. A working key arrives as a cryptogram decrypted under the master key, so
 * the master key must be stored first. Key length picks the algorithm: 8 bytes means single DES
 * and any other length triple DES (EDE). Each setter writes a KCV next to the key and then
 * persists the storage.
 */
package ru.torteza.crypto;

import java.io.IOException;
import java.util.Arrays;

import ru.torteza.hdw.dev.epp.DesCrypto;
import ru.torteza.utils.PropertiesStorage;
import ru.torteza.utils.ByteUtils;

public class DESCryptoProvider implements CryptoProvider, EncryptCryptoProvider,
        MacCryptoProvider {

    protected final PropertiesStorage storage;
    protected final String masterName;
    protected final String workName;

    /**
     * Set by open and cleared by close; no key material is loaded or released along with it.
     */
    protected boolean opened;

    public DESCryptoProvider(PropertiesStorage storage, String masterName, String workName) {
        this.storage = storage;
        this.masterName = masterName;
        this.workName = workName;
        opened = false;
    }

    /**
     * Reads the property anew on every call, so changes made to the storage are seen at once;
     * returns null when the property is absent.
     */
    protected byte[] getMasterKey() {
        byte[] master = null;
        if (storage.getProperties().getProperty(masterName) != null) {
            master = ByteUtils.convertFromHex(storage.getProperties().
                    getProperty(masterName));
        }
        return master;
    }

    protected byte[] getWorkKey() {
        byte[] work = null;
        if (storage.getProperties().getProperty(workName) != null) {
            work = ByteUtils.convertFromHex(storage.getProperties().
                    getProperty(workName));
        }
        return work;
    }

    @Override
    public void setMasterKey(byte[] key) throws IOException {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        // The key is written before the KCV is computed because getMasterKeyKCV reads it back from
        // the properties.
        storage.getProperties().setProperty(masterName, ByteUtils.toHexString(key));
        try {
            byte[] kcv = getMasterKeyKCV();
            storage.getProperties().setProperty(masterName + "_KCV", ByteUtils.toHexString(kcv));
        } catch (Exception ex) {
        }
        // If store throws IOException, the in-memory properties already hold the new key.
        storage.store();
    }

    @Override
    public void setMasterKey(byte[] key1, byte[] key2) throws IOException {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        // The two components are combined byte by byte with XOR; for example 0x12 and 0x34 give
        // 0x26.
        byte[] master = ByteUtils.xor(key1, key2);
        storage.getProperties().setProperty(masterName, ByteUtils.toHexString(master));
        try {
            byte[] kcv = getMasterKeyKCV();
            storage.getProperties().setProperty(masterName + "_KCV", ByteUtils.toHexString(kcv));
        } catch (Exception ex) {
        }
        storage.store();
    }

    @Override
    public byte[] getKeyKCV() throws IOException, Exception {
        byte[] kcv;
        // The KCV encrypts one byte padded to an 8-byte block by DesCrypto.padToBlock under the
        // key and keeps the first three bytes of the result.
        byte[] plain = DesCrypto.padToBlock(new byte[]{0x00}, 8);
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // An 8-byte key uses single DES and any other length triple DES; the master KCV below
        // follows the same rule.
        if (work.length == 8) {
            kcv = DesHelper.encryptEcb(plain, work);
        } else {
            kcv = DesHelper.encryptEdeEcb(plain, work);
        }
        kcv = Arrays.copyOf(kcv, 3);
        return kcv;
    }

    @Override
    public byte[] getMasterKeyKCV() throws IOException, Exception {
        byte[] kcv;
        byte[] plain = DesCrypto.padToBlock(new byte[]{0x00}, 8);
        byte[] master = getMasterKey();
        if (master == null) {
            throw new NullPointerException("Master key '" + masterName + "' is null");
        }
        if (master.length == 8) {
            kcv = DesHelper.encryptEcb(plain, master);
        } else {
            kcv = DesHelper.encryptEdeEcb(plain, master);
        }
        kcv = Arrays.copyOf(kcv, 3);
        return kcv;
    }

    @Override
    public void setWorkingKey(byte[] keyCryptogram) throws IOException, Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] master = getMasterKey();
        if (master == null) {
            throw new NullPointerException("Master key '" + masterName + "' is null");
        }
        // The cryptogram is always decrypted with triple DES, whatever the length of the master
        // key.
        byte[] key = DesHelper.decryptEdeEcb(keyCryptogram, master);
        // Both the cryptogram (name plus "Crypto") and the clear key are stored, the clear key
        // under workName, where getWorkKey reads it.
        storage.getProperties().setProperty(workName + "Crypto", ByteUtils.toHexString(
                keyCryptogram));
        storage.getProperties().setProperty(workName, ByteUtils.toHexString(key));
        try {
            byte[] kcv = getKeyKCV();
            storage.getProperties().setProperty(workName + "_KCV", ByteUtils.toHexString(kcv));
        } catch (Exception ex) {
        }
        storage.store();
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] result;
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        if (work.length == 8) {
            // Input is padded to a multiple of 8 bytes before encryption, so the ciphertext can be
            // longer than the data.
            result = DesHelper.encryptEcb(DesCrypto.padToBlock(data, 8), work);
        } else {
            result = DesHelper.encryptEdeEcb(DesCrypto.padToBlock(data, 8), work);
        }
        return result;
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] result;
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // Unlike encrypt, the input is passed as it is, without padToBlock.
        if (work.length == 8) {
            result = DesHelper.decryptEcb(data, work);
        } else {
            result = DesHelper.decryptEdeEcb(data, work);
        }
        return result;
    }

    @Override
    public byte[] mac(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] mac;
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // Without an explicit mode a 16-byte key gives ANSI X9.19 and any other length ANSI X9.9
        // over the whole data.
        if (work.length == 16) {
            mac = DesHelper.createAnsi919Mac(work, data);
        } else {
            mac = DesHelper.createAnsi99Mac(work, data, 0, data.length);
        }
        return mac;
    }

    @Override
    public byte[] mac(MacMode mode, byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] mac;
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // A null mode makes the switch throw NullPointerException; ISO_9797Alg1 uses the X9.19
        // Alg1 variant only for 16-byte keys and falls back to X9.9 otherwise.
        switch (mode) {
            case ANSI_X9_9:
                mac = DesHelper.createAnsi99Mac(work, data, 0, data.length);
                break;
            case ANSI_X9_19:
                mac = DesHelper.createAnsi919Mac(work, data);
                break;
            case ISO_9797Alg1:
                if (work.length == 16) {
                    mac = DesHelper.createAnsi919MacAlg1(work, data);
                } else {
                    mac = DesHelper.createAnsi99Mac(work, data, 0, data.length);
                }
                break;
            default:
                throw new Exception("Unknown mode:" + mode);
        }
        return mac;
    }

    @Override
    public void open() throws Exception {
        // Marks the provider usable; nothing is checked, so missing keys show up only when an
        // operation reads them.
        opened = true;
    }

    @Override
    public void close() throws Exception {
        opened = false;
    }
}
