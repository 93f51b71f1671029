/*
 * Holds an integer sum and a string parameter map; the map is kept by reference, not copied. All
 * accessors are private, so outside code can only construct it and read it through toString.
 */
package ru.torteza.hdwbridge.smartcard;

import java.util.Map;

final public class CardOperation2 {


    private int sum;
    private Map<String, String> params;

    public CardOperation2(int sum, Map<String, String> params) {
        this.sum = sum;
        this.params = params;
    }

    private int getSum() {
        return sum;
    }

    private void setSum(int sum) {
        this.sum = sum;
    }

    private Map<String, String> getParams() {
        return params;
    }

    private void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "CardOperation{" +
                "sum=" + sum +
                ", params=" + params +
                '}';
    }
}
