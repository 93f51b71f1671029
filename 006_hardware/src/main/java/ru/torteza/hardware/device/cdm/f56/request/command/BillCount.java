/*
 * Builds a command with header 0x60/0x03/0x15. Its data region is one order byte, then four bill
 * counts and four reject counts of two bytes each from NumberUtil.totwoDigitDecimal, then four
 * one-byte pick-retry counts. That makes 1 + 8 + 8 + 4 = 21 bytes, equal to dh2 (0x15).
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.NumberUtil;
import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.hardware.device.cdm.f56.request.BasicRequest;
import ru.torteza.io.util.ByteUtils;

public class BillCount extends BasicRequest {

    private int order;
    private final int[] billsCount = new int[4];
    private final int[] rejectsCount = new int[4];
    private final int[] pickRetriesCount = new int[4];

    public BillCount(){
        super(0x60,0x03,0x15);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * box must be 0 to 3 or the array access throws, and this holds for all three setters; boxes
     * never set are sent as 0.
     */
    public void setBillsCount(int box, int count) {
        billsCount[box] = count;
    }

    public void setRejectsCount(int box, int count) {
        rejectsCount[box] = count;
    }

    public void setPickRetriesCount(int box, int count) {
        pickRetriesCount[box] = count;
    }

    @Override
    protected void sendDataRegion(ByteOperator op) throws IOException {
        op.operate(ByteUtils.toByte(order));
        for (int i = 0;i<4;i++){
            byte[] decNum = NumberUtil.totwoDigitDecimal(billsCount[i]);
            op.operate(decNum[0]);
            op.operate(decNum[1]);
        }
        for (int i = 0;i<4;i++){
            byte[] decNum = NumberUtil.totwoDigitDecimal(rejectsCount[i]);
            op.operate(decNum[0]);
            op.operate(decNum[1]);
        }
        for (int i = 0;i<4;i++){
            op.operate(ByteUtils.toByte(pickRetriesCount[i]));
        }
    }
}
