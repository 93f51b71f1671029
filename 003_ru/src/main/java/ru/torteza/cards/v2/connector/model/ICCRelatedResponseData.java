/*
 * Mutable holder for the ICC-related response data carried by a ServerConnectorResult: two lists
 * of byte arrays and two single byte arrays, each null until its setter runs.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Arrays;
import java.util.List;

public class ICCRelatedResponseData {

    private List<byte[]> issuerScriptTemplate1;

    private List<byte[]> issuerScriptTemplate2;

    private byte[] issuerAuthenticationData;

    private byte[] authorisationResponseCode;

    /**
     * Getters and setters hand out and keep the same list and array references, so a caller who
     * changes a returned array also changes this object.
     */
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

    /**
     * Prints only the two single arrays, under the labels IAD and ARC, and leaves out both script
     * lists. Arrays.toString shows each byte as a signed decimal and prints null for an unset
     * array.
     */
    @Override
    public String toString() {
        return "ICCRelatedResponseData{" +
                "IAD=" + Arrays.toString(issuerAuthenticationData) +
                ", ARC=" + Arrays.toString(authorisationResponseCode) +
                '}';
    }
}
