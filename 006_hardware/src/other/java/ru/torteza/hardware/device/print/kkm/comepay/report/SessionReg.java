/*
 * Decodes a 178-byte register block: four 40-byte SumTax entries followed by sixteen-bit
 * little-endian counters, four for oper, four for docCount and one for userDoc. Session reads it
 * at offset 21 and passes the same buffer on, so SumTax parses its own entries in place.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

public class SessionReg {

    private SumTax[] money;
    private int[] oper;
    private int[] docCount;
    private int userDoc;

    public SumTax[] getMoney() {
        return money;
    }

    public void setMoney(SumTax[] money) {
        this.money = money;
    }

    public int[] getOper() {
        return oper;
    }

    public void setOper(int[] oper) {
        this.oper = oper;
    }

    public int[] getDocCount() {
        return docCount;
    }

    public void setDocCount(int[] docCount) {
        this.docCount = docCount;
    }

    public int getUserDoc() {
        return userDoc;
    }

    public void setUserDoc(int userDoc) {
        this.userDoc = userDoc;
    }

    public static SessionReg parse(byte[] src, int sidx) throws Exception {
        if (src == null) {
            throw new NullPointerException("SessionReg bytes");
        }
        SessionReg sr = new SessionReg();
        SumTax[] money = new SumTax[4];
        for (int i = 0; i < 4; i++) {
            // Entries start at sidx, sidx+40, sidx+80 and sidx+120, so the stride assumes each
            // SumTax entry takes 40 bytes and the last ends at sidx+159.
            money[i] = SumTax.parse(src, sidx + i * 40);
        }
        sr.setMoney(money);
        int[] oper = new int[4];
        for (int i = 0; i < 4; i++) {
            // Oper counters take sidx+160..167, docCount sidx+168..175 and userDoc sidx+176..177,
            // closing the 178-byte block.
            oper[i] = ComepayUtil.parseShort(src, sidx + 160 + i * 2);
        }
        sr.setOper(oper);
        int[] docCount = new int[4];
        for (int i = 0; i < 4; i++) {
            docCount[i] = ComepayUtil.parseShort(src, sidx + 168 + i * 2);
        }
        sr.setDocCount(docCount);
        sr.setUserDoc(ComepayUtil.parseShort(src, sidx + 176));
        return sr;
    }


    @Override
    public String toString() {
        return "SessionReg{" +
                "money=" + Arrays.toString(money) +
                ",\n oper=" + Arrays.toString(oper) +
                ",\n docCount=" + Arrays.toString(docCount) +
                ",\n userDoc=" + userDoc +
                '}';
    }
}
