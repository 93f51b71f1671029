/*
 * Represents one decoded poll result: a status code, plus a bill index and routing when the code
 * is 128. equals and hashCode use only the status code, so two bill events with different bills or
 * routings compare equal. The driver relies on this when it skips repeated statuses.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

/**
 * Статус купюроприемника MDB.
 */
public final class MdbStatus {

	private static MdbStatus acceptedStatus;
	private static MdbStatus okStatus;
	private static MdbStatus romChecksumStatus;
	private static MdbStatus jammedStatus;
	private static MdbStatus resetStatus;
	private static MdbStatus billRemovedStatus;
	private static MdbStatus cashBoxOutStatus;
	private static MdbStatus unitDisabledStatus;
	private static MdbStatus invalidEscrowStatus;
	private static MdbStatus billRejectedStatus;
	private static MdbStatus defectiveMotorStatus;
	private static MdbStatus sensorProblemStatus;
	private static MdbStatus busyStatus;

    private static int zeroCode = 0;
    private static int oneCode = 1;
    private static int twoCode = 2;
    private static int threeCode = 3;
    private static int fourCode = 4;

    //код статуса
    private int statusCode;
    //индекс купюры
    private int idBill;
    //подстатус купюры
    private int billRouting;

    static {
        new MdbStatus(11);
        new MdbStatus(10);
        new MdbStatus(9);
        new MdbStatus(8);
        new MdbStatus(7);
        new MdbStatus(6);
        new MdbStatus(5);
        new MdbStatus(4);
        new MdbStatus(3);
        new MdbStatus(2);
        new MdbStatus(1);
        new MdbStatus(0);
        new MdbStatus(128);
    }

    /**
     * Создает статус MDB
     */
    public MdbStatus() {
    }

    /**
     * Создает статус MDB
     */
    public MdbStatus(final int statusCode) {
        // Bill index and routing stay 0 with this constructor, so a plain status reads as routing
        // 0.
        this.statusCode = statusCode;
    }

    /**
     * Создает статус, связанный с купюрой; код статуса всегда 128
     */
    public MdbStatus(final int statusCode, final int idBill, final int billRouting) {
        this.statusCode = 0x80;
        this.idBill = idBill;
        this.billRouting = billRouting;
    }

    /**
     * Возвращает индекс купюры
     */
    public final int getIdBill() {
        return idBill;
    }

    /**
     * Возвращает подстатус купюры
     */
    public final int getBillRouting() {
        return billRouting;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    @Override
    public final int hashCode() {
        int hash;
        // Uses only statusCode, which keeps it consistent with equals; for example, code 5 hashes
        // to 92.
        hash = 87 + statusCode;
        return hash;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison; since the class is final this matches instanceof once null has
        // been handled.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MdbStatus other = (MdbStatus) obj;
        // Index and routing take no part in equality.
        return statusCode == other.statusCode;
    }

    @Override
    public final String toString() {
        return "MDBStatus{" + "statusCode=" + statusCode + ", idBill=" + idBill
                + ", substatus=" + billRouting + '}';
    }
}
