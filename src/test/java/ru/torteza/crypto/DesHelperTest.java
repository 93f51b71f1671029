/*
 * Checks the ANSI X9.19 algorithm 1 MAC against a triple-DES CBC run done directly with Bouncy
 * Castle.
 */
package ru.torteza.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class DesHelperTest {

    @Test
    void algorithm1MacIsTheWholeLastCbcBlock() throws Exception {
        byte[] key = "0123456789ABCDEF".getBytes("US-ASCII");
        byte[] data = "sixteen byte msg".getBytes("US-ASCII");
        // A KeyParameter with no IV starts CBC from a zero IV; a 16-byte key gives two-key triple
        // DES.
        CBCBlockCipher cbc = new CBCBlockCipher(new DESedeEngine());
        cbc.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        cbc.processBlock(data, 0, out, 0);
        cbc.processBlock(data, 8, out, 8);
        // The 16-byte message fills two 8-byte blocks with no padding, so the MAC is the second
        // ciphertext block, bytes 8 to 15.
        assertArrayEquals(Arrays.copyOfRange(out, 8, 16), DesHelper.createAnsi919MacAlg1(key, data));
    }
}
