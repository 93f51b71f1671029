/*
 * Software DES and triple-DES provider that keeps its master and working keys in a
 * PropertiesStorage under the given property names and runs each cryptographic operation through
 * DesHelper. open and close only toggle a flag. The setters, encrypt, decrypt and both mac methods
 * refuse to run while the flag is false, but the two KCV getters do not check it. setWorkingKey
 * unwraps a cryptogram under the stored master key, and every later operation reads the working
 * key back from storage, so a new key takes effect at once. In each method the key's byte length
 * chooses between single DES and triple DES.
 */
package ru.torteza.crypto;

import java.io.IOException;
import java.util.Arrays;

import ru.torteza.hdw.dev.epp.CryptoUtils;
import ru.torteza.utils.PropertiesStorage;
import ru.torteza.utils.b;

public class DESCryptoProvider implements CryptoProvider, EncryptCryptoProvider, MacCryptoProvider {

    protected final PropertiesStorage storage;
    protected final String masterName;
    protected final String workName;
    protected boolean opened;

    public DESCryptoProvider(PropertiesStorage storage, String masterName, String workName) {
        this.storage = storage;
        this.masterName = masterName;
        this.workName = workName;
        opened = false;
    }

    /**
     * Returns null when the property is absent; callers turn that into a NullPointerException that
     * names the property.
     */
    protected byte[] getMasterKey() {
        if (storage.getProperties().getProperty(masterName) != null) {
            return b.convertFromHex(storage.getProperties().getProperty(masterName));
        }
        return null;
    }

    protected byte[] getWorkKey() {
        if (storage.getProperties().getProperty(workName) != null) {
            return b.convertFromHex(storage.getProperties().getProperty(workName));
        }
        return null;
    }

    public void setMasterKey(byte[] key) throws IOException {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        // The key is written before its KCV is computed because getMasterKeyKCV reads it back from
        // storage. A KCV failure is swallowed, so a key whose length is not a multiple of 8 is
        // still stored, just without a new _KCV entry.
        storage.getProperties().setProperty(masterName, b.toHexString(key));
        try {
            byte[] kcv = getMasterKeyKCV();
            storage.getProperties().setProperty(masterName + "_KCV", b.toHexString(kcv));
        } catch (Exception ignored) {
        }
        storage.store();
    }

    public void setMasterKey(byte[] key1, byte[] key2) throws IOException {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        // The two parts are combined with b.xor and only the result is kept; the same
        // store-then-KCV order follows.
        storage.getProperties().setProperty(masterName, b.toHexString(b.xor(key1, key2)));
        try {
            byte[] kcv = getMasterKeyKCV();
            storage.getProperties().setProperty(masterName + "_KCV", b.toHexString(kcv));
        } catch (Exception ignored) {
        }
        storage.store();
    }

    @Override
    public byte[] getKeyKCV() throws IOException, Exception {
        // KCV: the padded zero block is encrypted under the work key and only the first 3 bytes
        // are kept, so a 16-byte key goes through encryptEdeEcb and its 8-byte result is cut to 3.
        byte[] data = CryptoUtils.zeroPadding(new byte[]{0x0}, 8);
        byte[] kcv;
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // Only exactly 8 bytes selects single DES; 16, 24 or any other length takes the triple-DES
        // path.
        if (work.length == 8) {
            kcv = DesHelper.encryptEcb(data, work);
        } else {
            kcv = DesHelper.encryptEdeEcb(data, work);
        }
        return Arrays.copyOf(kcv, 3);
    }

    @Override
    public byte[] getMasterKeyKCV() throws IOException, Exception {
        byte[] data = CryptoUtils.zeroPadding(new byte[]{0x0}, 8);
        byte[] kcv;
        byte[] master;
        if ((master = getMasterKey()) == null) {
            throw new NullPointerException("Master key '" + masterName + "' is null");
        }
        if (master.length == 8) {
            kcv = DesHelper.encryptEcb(data, master);
        } else {
            kcv = DesHelper.encryptEdeEcb(data, master);
        }
        return Arrays.copyOf(kcv, 3);
    }

    @Override
    public void setWorkingKey(byte[] keyCryptogram) throws IOException, Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] key;
        byte[] master;
        if ((master = getMasterKey()) == null) {
            throw new NullPointerException("Master key '" + masterName + "' is null");
        }
        // Decrypting first means that a cryptogram whose length is not a multiple of 8 throws
        // before any property changes.
        key = DesHelper.decryptEdeEcb(keyCryptogram, master);
        // The cryptogram is saved under workName + "Crypto" and the clear key under workName. The
        // KCV is taken after both writes because getKeyKCV reads the key from storage.
        storage.getProperties().setProperty(workName + "Crypto", b.toHexString(keyCryptogram));
        storage.getProperties().setProperty(workName, b.toHexString(key));
        try {
            byte[] kcv = getKeyKCV();
            storage.getProperties().setProperty(workName + "_KCV", b.toHexString(kcv));
        } catch (Exception ignored) {
        }
        storage.store();
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        if (work.length == 8) {
            // Input goes through CryptoUtils.zeroPadding(data, 8) because DesHelper rejects
            // lengths that are not a multiple of 8. decrypt has no unpadding step and returns the
            // decrypted blocks as they are.
            return DesHelper.encryptEcb(CryptoUtils.zeroPadding(data,8), work);
        } else {
            return DesHelper.encryptEdeEcb(CryptoUtils.zeroPadding(data,8), work);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        if (work.length == 8) {
            // Ciphertext is passed through unchanged, so its length must already be a multiple of
            // 8.
            return DesHelper.decryptEcb(data, work);
        } else {
            return DesHelper.decryptEdeEcb(data, work);
        }
    }

    @Override
    public byte[] mac(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // Only a 16-byte key uses the Algorithm 3 MAC; any other length goes to the single-DES
        // CBC-MAC over the whole array.
        if (work.length == 16) {
            return DesHelper.createAnsi919Mac(work, data);
        } else {
            return DesHelper.createAnsi99Mac(work, data, 0, data.length);
        }
    }

    @Override
    public byte[] mac(MacMode mode, byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // Here the mode decides, not the key length, except under ISO_9797Alg1, where a 16-byte
        // key gets the triple-DES CBC-MAC and other lengths the single-DES one. A null mode throws
        // NullPointerException at the switch.
        switch (mode){
            case ANSI_X9_9:
                return DesHelper.createAnsi99Mac(work, data, 0, data.length);
            case ANSI_X9_19:
                return DesHelper.createAnsi919Mac(work, data);
            case ISO_9797Alg1:
                if (work.length == 16) {
                    return DesHelper.createAnsi919MacAlg1(work, data);
                } else {
                    return DesHelper.createAnsi99Mac(work, data, 0, data.length);
                }
         default:
                throw new Exception("Unknown mode:"+mode);
        }
    }

    @Override
    public void open() throws Exception {
        // Takes no lock or resource; the flag alone gates the setters and the operations.
        opened = true;
    }

    @Override
    public void close() throws Exception {
        opened = false;
    }
}
