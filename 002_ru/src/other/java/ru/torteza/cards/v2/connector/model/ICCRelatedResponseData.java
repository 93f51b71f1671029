/*
 * Mutable holder for chip-card data returned in a response: two lists of issuer script templates,
 * issuer authentication data and the authorisation response code. All of these are raw bytes
 * stored by reference through the setters.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Arrays;
import java.util.List;

public class ICCRelatedResponseData {
    /**
     * Each element is one template's raw bytes; the list is null until set.
     */
    private List<byte[]> issuerScriptTemplate1;
    private List<byte[]> issuerScriptTemplate2;
    private byte[] issuerAuthenticationData;
    private byte[] authorisationResponseCode;

    public ICCRelatedResponseData() {
    }

    public List<byte[]> getIssuerScriptTemplate1() {
        return issuerScriptTemplate1;
    }

    public void setIssuerScriptTemplate1(List<byte[]> issuerScriptTemplate1) {
        this.issuerScriptTemplate1 = issuerScriptTemplate1;
    }

    public List<byte[]> getIssuerScriptTemplate2() {
        return issuerScriptTemplate2;
    }

    public void setIssuerScriptTemplate2(List<byte[]> issuerScriptTemplate2) {
        this.issuerScriptTemplate2 = issuerScriptTemplate2;
    }

    public byte[] getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }

    public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
        this.issuerAuthenticationData = issuerAuthenticationData;
    }

    public byte[] getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    public void setAuthorisationResponseCode(byte[] authorisationResponseCode) {
        this.authorisationResponseCode = authorisationResponseCode;
    }

    @Override
    public String toString() {
        // Prints only the authentication data and response code, as decimal byte lists via
        // Arrays.toString ("null" when unset); the script template lists are left out.
        return "ICCRelatedResponseData{" +
                "IAD=" + Arrays.toString(issuerAuthenticationData) +
                ", ARC=" + Arrays.toString(authorisationResponseCode) +
                '}';
    }
}
