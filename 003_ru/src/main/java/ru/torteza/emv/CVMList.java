package ru.torteza.emv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cardholder Verification Method List (tag 8E): amount X (4 bytes, binary), amount Y (4 bytes),
 * then two bytes per rule, applied in list order.
 */
public class CVMList {

    private final long amountX;
    private final long amountY;
    private final List<CVRule> cvRules = new ArrayList<CVRule>();

    /**
     * @throws IllegalArgumentException when the list is shorter than 8 bytes or its rules are not
     * whole pairs of bytes
     */
    public CVMList(byte[] data) {
        if (data == null || data.length < 8 || (data.length - 8) % 2 != 0) {
            throw new IllegalArgumentException("Invalid CVM list length");
        }
        amountX = readAmount(data, 0);
        amountY = readAmount(data, 4);
        for (int i = 8; i < data.length; i += 2) {
            cvRules.add(new CVRule(data[i], data[i + 1], amountX, amountY));
        }
    }

    private static long readAmount(byte[] data, int off) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (data[off + i] & 0xFF);
        }
        return v;
    }

    public long getAmountX() {
        return amountX;
    }

    public long getAmountY() {
        return amountY;
    }

    public List<CVRule> getCvRules() {
        return Collections.unmodifiableList(cvRules);
    }
}
