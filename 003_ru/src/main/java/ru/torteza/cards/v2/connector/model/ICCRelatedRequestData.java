/*
 * Holds the chip data elements of one card operation as separate byte arrays. They are filled one
 * by one through setters and read back through getters, with no checks or conversion in between.
 * Being Serializable, an instance can be sent or stored along with the card data.
 */
package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;

/**
 * The chip (ICC) data of a card operation sent to the processing server with the card data: each
 * EMV data element as its raw bytes, null when the card or terminal gave none.
 */
public class ICCRelatedRequestData implements Serializable {

    /**
     * Fixed version id, so a serialized instance still reads back into this class after a
     * recompile, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field starts as null and stays so until its setter is called. No length or format is
     * checked, so the code that fills each element decides its encoding.
     */
    private byte[] aid;
    private byte[] applicationCryptogram;
    private byte[] applicationInterchangeProfile;
    private byte[] applicationTransactionCounter;
    /**
     * Kept apart from terminalAppVersionNumber: the two are separate fields, and setting one never
     * touches the other.
     */
    private byte[] applicationVersionNumber;
    private byte[] cryptogramInformationData;
    private byte[] cryptogramTransactionType;
    private byte[] cvmResults;
    private byte[] dataAuthenticationCode;
    private byte[] iccDynamicNumber;
    private byte[] issuerApplicationData;
    private byte[] panSequenceNumber;
    private byte[] terminalAppVersionNumber;
    private byte[] terminalCapabilities;
    private byte[] terminalCountryCode;
    private byte[] terminalType;
    private byte[] terminalVerificationResults;
    /**
     * Held as bytes, not as a long, so no amount arithmetic or rounding happens here; the value is
     * whatever encoding the caller supplied.
     */
    private byte[] transactionAmount;
    private byte[] transactionCurrencyCode;
    private byte[] transactionDate;
    /**
     * Serialization writes the array contents, so a deserialized instance has arrays of its own,
     * unlike the shared references that the getters and setters pass around.
     */
    private byte[] unpredictableNumber;

    /**
     * Returns the stored array itself, not a copy, like every getter here; changing its bytes
     * changes this request.
     */
    public byte[] getAid() {
        return aid;
    }

    /**
     * Stores the caller's array by reference, like every setter here, so later writes to that
     * array by the caller show up here; passing null marks the element as absent.
     */
    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getApplicationCryptogram() {
        return applicationCryptogram;
    }

    public void setApplicationCryptogram(byte[] applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }

    public byte[] getApplicationInterchangeProfile() {
        return applicationInterchangeProfile;
    }

    public void setApplicationInterchangeProfile(byte[] applicationInterchangeProfile) {
        this.applicationInterchangeProfile = applicationInterchangeProfile;
    }

    public byte[] getApplicationTransactionCounter() {
        return applicationTransactionCounter;
    }

    public void setApplicationTransactionCounter(byte[] applicationTransactionCounter) {
        this.applicationTransactionCounter = applicationTransactionCounter;
    }

    public byte[] getApplicationVersionNumber() {
        return applicationVersionNumber;
    }

    public void setApplicationVersionNumber(byte[] applicationVersionNumber) {
        this.applicationVersionNumber = applicationVersionNumber;
    }

    public byte[] getCryptogramInformationData() {
        return cryptogramInformationData;
    }

    public void setCryptogramInformationData(byte[] cryptogramInformationData) {
        this.cryptogramInformationData = cryptogramInformationData;
    }

    public byte[] getCryptogramTransactionType() {
        return cryptogramTransactionType;
    }

    public void setCryptogramTransactionType(byte[] cryptogramTransactionType) {
        this.cryptogramTransactionType = cryptogramTransactionType;
    }

    public byte[] getCvmResults() {
        return cvmResults;
    }

    public void setCvmResults(byte[] cvmResults) {
        this.cvmResults = cvmResults;
    }

    public byte[] getDataAuthenticationCode() {
        return dataAuthenticationCode;
    }

    public void setDataAuthenticationCode(byte[] dataAuthenticationCode) {
        this.dataAuthenticationCode = dataAuthenticationCode;
    }

    public byte[] getIccDynamicNumber() {
        return iccDynamicNumber;
    }

    public void setIccDynamicNumber(byte[] iccDynamicNumber) {
        this.iccDynamicNumber = iccDynamicNumber;
    }

    public byte[] getIssuerApplicationData() {
        return issuerApplicationData;
    }

    public void setIssuerApplicationData(byte[] issuerApplicationData) {
        this.issuerApplicationData = issuerApplicationData;
    }

    public byte[] getPanSequenceNumber() {
        return panSequenceNumber;
    }

    public void setPanSequenceNumber(byte[] panSequenceNumber) {
        this.panSequenceNumber = panSequenceNumber;
    }

    public byte[] getTerminalAppVersionNumber() {
        return terminalAppVersionNumber;
    }

    public void setTerminalAppVersionNumber(byte[] terminalAppVersionNumber) {
        this.terminalAppVersionNumber = terminalAppVersionNumber;
    }

    public byte[] getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public void setTerminalCapabilities(byte[] terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    public byte[] getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public void setTerminalCountryCode(byte[] terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    public byte[] getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(byte[] terminalType) {
        this.terminalType = terminalType;
    }

    public byte[] getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public void setTerminalVerificationResults(byte[] terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public byte[] getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(byte[] transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public byte[] getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public void setTransactionCurrencyCode(byte[] transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    /**
     * Held as bytes as well, not as a Date, so no time zone or calendar is applied here.
     */
    public byte[] getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(byte[] transactionDate) {
        this.transactionDate = transactionDate;
    }

    public byte[] getUnpredictableNumber() {
        return unpredictableNumber;
    }

    /**
     * As with the other setters, a second call replaces the earlier array rather than merging with
     * it.
     */
    public void setUnpredictableNumber(byte[] unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }
}
