package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.dev.crd.CardReaderException;

public  abstract class MifareClassic  extends ContactlessCard {
    
    /**
     * The type values are the card capacity in kilobytes.
     */
    public static final int TYPE_CLASSIC_1k = 1;
    public static final int TYPE_CLASSIC_4k = 4;

    /**
     * The MIFARE Classic authentication command codes for key A and key B, passed as keyType.
     */
    public static final int KEY_TYPE_A = 0x60;
    public static final int KEY_TYPE_B = 0x61;

    /**
     * The MIFARE value-block command codes, passed as the operation of valueOperation.
     */
    public static final int PICC_DECREMENT = 0xc0;
    public static final int PICC_INCREMENT = 0xc1;
    public static final int PICC_RESTORE = 0xc2;
    
    private final int type;
    
    public MifareClassic(byte[] uid, int type) {
        super(uid);
        this.type = type;

    }

    public int getType() {
        return type;
    }
    
    public abstract void authenticateKey(int block, byte[] key , int keyType) throws CardReaderException;
    
    public abstract void authenticateE2(int block,int slot, int keyType) throws CardReaderException;
    
    public abstract void writeData(int block, byte[] data) throws CardReaderException;
    
    public abstract byte[] readData(int block) throws CardReaderException;

    /**
     * init value or get from this card and assign to other 16-byte Mifare Value Block
     * 
     * @param operation PICC_INCREMENT, PICC_DECREMENT, PICC_RESTORE
     * @param sourceBlock
     * @param value
     * @param targetBlock
     * @throws CardReaderException 
     */
    public abstract void valueOperation(int operation, int sourceBlock, byte[] value, int targetBlock) throws CardReaderException;
    
}
