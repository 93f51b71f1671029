/*
 * Holds the document and check counters that readDocuments reads from reply fields 4 and 5.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

public final class Documents {

    /**
     * Both counters start at 0 until they are set.
     */
    private int docNo;
    private int checkNo;

    public final int getCheckNo() {
        return checkNo;
    }

    public final void setCheckNo(int checkNo) {
        this.checkNo = checkNo;
    }

    private int getDocNo() {
        return docNo;
    }

    public final void setDocNo(int docNo) {
        this.docNo = docNo;
    }

    @Override
    public final String toString() {
        return "Documents[doc-no=" + this.docNo + "," + "check-no=" + this.checkNo + "]";
    }
}
