/*
 * Carries the sum to pay out, the name of the calculator algorithm and a token; the shorter
 * constructors default the algorithm to "greedy".
 */
package ru.torteza.payout;

import ru.torteza.hardware.currency.Sum;

public class PayoutRequest {
    private Sum sum;
    private String algorithm;
    private String token;

    public PayoutRequest(Sum sum) {
        this(sum, "greedy");
    }

    public PayoutRequest(Sum sum, String algorithm) {
        this(sum, algorithm, "");
    }
    public PayoutRequest(Sum sum, String algorithm, String token) {
        
        // Only the sum is checked: it must be present and not empty, while algorithm and token are
        // stored as given.
        if (sum == null || sum.isEmpty()) {
            throw new IllegalArgumentException("Wrong sum: " + sum);
        }
        this.sum = sum;
        this.algorithm = algorithm;
        this.token = token;
    }


    //<editor-fold desc="getters/setters">
    public Sum getSum() {
        return sum;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getToken() {
        return token;
    }

    private void setSum(Sum sum) {
        this.sum = sum;
    }

    private void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    private void setToken(String token) {
        this.token = token;
    }
    //</editor-fold>


    
    @Override
    public String toString() {
        // The token is left out of the text.
        return "PayoutRequest{" +
                "sum=" + sum +
                ", algorithm=" + algorithm +
                '}';
    }


    /**
     * The builder mutates a single request through the private setters; only setAlgorithm rejects
     * null.
     */
    public static class Builder {
        private PayoutRequest request;

        public Builder(Sum sum) {
            request = new PayoutRequest(sum, "greedy");
        }

        public Builder setAlgorithm(String algorithm) {
            if (algorithm == null) {
                throw new IllegalArgumentException("Algorithm is null");
            }
            request.setAlgorithm(algorithm);
            return this;
        }
        
        public Builder setToken(String token) {
            request.setToken(token);
            return this;
        }

        /**
         * Returns the same instance every time, so setter calls after create still change a
         * request that was already handed out.
         */
        public PayoutRequest create() {
            return request;
        }
    }
}
