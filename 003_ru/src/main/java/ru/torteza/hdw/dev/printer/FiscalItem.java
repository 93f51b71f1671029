/*
 * Holds one receipt position in final fields that only the constructor sets. Only price and count
 * have getters, and toString prints every field. Optional values are boxed so they can be null,
 * while the required codes are primitives.
 */
package ru.torteza.hdw.dev.printer;

/**
 * Позиция фискального чека: предмет и способ расчета, наименование, цена (в тысячных долях
 * копейки, как amountSum*1000/count) и количество, суммы позиции (null, когда их дает цена),
 * налог и система налогообложения, агент и код маркировки.
 */
public final class FiscalItem {
    private final int subjectType;
    private final String name;
    private final int paymentMethod;
    private final long price;
    private final int count;
    /**
     * Boxed so either sum can be null, as the class comment allows when the price gives the sums;
     * code reading them must check for null before unboxing.
     */
    private final Long totalSum;
    private final Long totalTaxSum;
    private final int taxId;
    /**
     * Boxed too, so a missing tax system is null, unlike taxId, which is a required int.
     */
    private final Integer taxSystemId;
    private final AgentData agentData;
    private final String markCode;

    public FiscalItem(int subjectType, String name, int paymentMethod, long price, int count, Long totalSum,
                      Long totalTaxSum, int taxId, Integer taxSystemId, AgentData agentData, String markCode) {
        this.subjectType = subjectType;
        this.name = name;
        this.paymentMethod = paymentMethod;
        this.price = price;
        this.count = count;
        this.totalSum = totalSum;
        this.totalTaxSum = totalTaxSum;
        this.taxId = taxId;
        this.taxSystemId = taxSystemId;
        this.agentData = agentData;
        this.markCode = markCode;
    }

    /**
     * Together with getCount, the only accessors; the other fields reach callers only through
     * toString.
     */
    public long getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "FiscalItem{subjectType=" + subjectType + ", name='" + name + "', paymentMethod=" + paymentMethod
                + ", price=" + price + ", count=" + count + ", totalSum=" + totalSum + ", totalTaxSum=" + totalTaxSum
                + ", taxId=" + taxId + ", taxSystemId=" + taxSystemId + ", agentData=" + agentData
                + ", markCode='" + markCode + "'}";
    }
}
