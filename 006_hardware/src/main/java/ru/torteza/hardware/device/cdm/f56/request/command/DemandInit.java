/*
 * Builds a command with header 0x60/0x02/0x0D whose 13-byte data region is one parameter byte,
 * then for each box its max and min bill length, then four thickness bytes. The enum-based setters
 * assemble the parameter byte bit by bit. Lengths and thicknesses are stored per box (index 0 to
 * 3) and are sent as 0 if never set.
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.hardware.device.cdm.f56.request.BasicRequest;
import ru.torteza.io.util.ByteUtils;

public class DemandInit extends BasicRequest {

    private int param;
    int[] billLenL = new int[4];
    int[] billLenH = new int[4];
    int[] billThick = new int[4];

    public DemandInit(){
        super(0x60,0x02,0x0D);
    }

    public void setBillMin(int box,int lenMin){
        billLenL[box]=lenMin;
    }

    public void setBillMax(int box,int lenMax){
        billLenH[box]=lenMax;
    }

    public void setBillThick(int box,int billThick){
        this.billThick[box]=billThick;
    }

    public void setBillSpecification(BillSPecification spec){
        // Clears bits 6 and 7 and puts the code there, keeping the low six bits; for example,
        // Australlian (code 1) applied to param 0x03 gives 0x43.
        param = (param & 0b00111111) | (spec.getCode()<<6);
    }

    public void setShutterAction(Shutter shutter,ShutterAction action){
        int pos = 1<<shutter.getNumber();
        // Clears only this shutter's own bit (Front is bit 0, Rear is bit 1) and writes the action
        // code into it; for example, Rear with NoAction applied to 0x40 gives 0x42.
        param = (param & ~pos) | (action.getCode()<<shutter.getNumber());
    }

    @Override
    protected void sendDataRegion(ByteOperator op) throws IOException {
        op.operate(ByteUtils.toByte(param));
        // For each box the max (billLenH) is sent before the min (billLenL).
        op.operate(ByteUtils.toByte(billLenH[0]));
        op.operate(ByteUtils.toByte(billLenL[0]));
        op.operate(ByteUtils.toByte(billLenH[1]));
        op.operate(ByteUtils.toByte(billLenL[1]));
        op.operate(ByteUtils.toByte(billLenH[2]));
        op.operate(ByteUtils.toByte(billLenL[2]));
        op.operate(ByteUtils.toByte(billLenH[3]));
        op.operate(ByteUtils.toByte(billLenL[3]));
        op.operate(ByteUtils.toByte(billThick[0]));
        op.operate(ByteUtils.toByte(billThick[1]));
        op.operate(ByteUtils.toByte(billThick[2]));
        op.operate(ByteUtils.toByte(billThick[3]));
    }

    public enum BillSPecification{
        Normal(0),Australlian(1);
        int code;
        BillSPecification(int code){
            this.code = code;
        }
        public int getCode(){
            return code;
        }
    }

    public enum Shutter{
        Front(0),Rear(1);
        int number;
        Shutter(int number){
            this.number = number;
        }
        public int getNumber(){
            return number;
        }
    }

    public enum ShutterAction{
        OpenOrClose(0),NoAction(1);
        int code;
        ShutterAction(int code){
            this.code = code;
        }
        public int getCode(){
            return code;
        }
    }
}
