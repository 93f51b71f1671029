/*
 * Outcome of a verification step as an XML-bound object: result type, purchase sum, title, data
 * lines, an optional table, screen type, an editable-sum flag, the showSumWithoutComm flag and a
 * redirect service number. Every constructor funnels into the five-argument one, which requires a
 * result type, and the empty one defaults to Ok. The table arrives only through setDataTable,
 * while the two flags and the redirect have getters but no setter.
 */
package ru.torteza.srv.api.verify;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "verifyResult")
public class VerifyResult {
    @XmlElement(name = "rt")
    private VerifyResultType resultType;
    @XmlElement(name = "sum")
    private Sum sumPurchase;
    @XmlElement(name = "title")
    private String title;
    @XmlElement(name = "table")
    private VerifyTableItem[] dataTable;
    @XmlElement(name = "di")
    private VerifyDataItem[] dataItems;
    @XmlElement(name = "screen")
    private VerifyScreenType screenType;
    /**
     * No constructor or setter here sets this, showSumWithoutComm or redirectService; they stay
     * false or null unless field-access XML binding fills them.
     */
    @XmlElement(name = "es")
    private boolean editableSum;
    @XmlElement(name = "sswc")
    private boolean showSumWithoutComm;
    @XmlElement(name = "redirectService")
    private Integer redirectService;


    public VerifyResult() {
        // If the XML being read has no rt element, the result type stays Ok.
        this(VerifyResultType.Ok, null, null, null, null);
    }

    public VerifyResult(VerifyResultType resultType) {
        this(resultType, null, null, null, null);
    }

    public VerifyResult(VerifyResultType resultType, Sum sumPurchase) {
        this(resultType, sumPurchase, null, null, null);
    }

    public VerifyResult(VerifyResultType resultType, Sum sumPurchase, String title, VerifyDataItem[] dataItems, VerifyScreenType screenType) {
        // Only resultType is checked; sum, title, items and screen may all be null.
        if (resultType == null) {
            throw new IllegalArgumentException("Нуждаюсь в VerifyResultType");
        }
        this.resultType = resultType;
        this.sumPurchase = sumPurchase;
        this.title = title;
        this.dataItems = dataItems;
        this.screenType = screenType;
    }

    public VerifyDataItem[] getDataItems() {
        return dataItems;
    }

    public VerifyResultType getResultType() {
        return resultType;
    }

    public Sum getSumPurchase() {
        return sumPurchase;
    }

    public VerifyScreenType getScreenType() {
        return screenType;
    }

    public String getTitle() {
        return title;
    }

    public VerifyTableItem[] getDataTable() {
        return dataTable;
    }

    public void setDataTable(VerifyTableItem[] dataTable) {
        this.dataTable = dataTable;
    }

    public boolean isEditableSum() {
        return editableSum;
    }

    public boolean isShowSumWithoutComm() {
        return showSumWithoutComm;
    }

    public Integer getRedirectService() {
        return redirectService;
    }

    @Override
    public String toString() {
        // editableSum and showSumWithoutComm are left out of this text.
        return new StringBuilder().
                append("[result=").append(resultType).
                append(", sumPurchase=").append(sumPurchase).
                append(",title=").append(title).
                append(",data=").append(Arrays.toString(dataItems)).
                append(",screen=").append(screenType).
                append(",table=").append(Arrays.toString(dataTable)).
                append(",redirect=").append(redirectService).
                append("]").toString();
    }
}
