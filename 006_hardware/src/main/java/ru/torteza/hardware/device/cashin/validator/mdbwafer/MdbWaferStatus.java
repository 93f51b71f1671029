package ru.torteza.hardware.device.cashin.validator.mdbwafer;

/**
 * One poll result: the status code, and for a bill event the routing and the bill type index.
 */
public class MdbWaferStatus {
    private int status;
    private int subStatus;
    private int billType;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    public int getBillType() {
        return billType;
    }

    public void setBillType(int billType) {
        this.billType = billType;
    }
}
