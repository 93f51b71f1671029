/*
 * Carries the amount to pay out, the name of the algorithm that plans it and a token. Every
 * constructor path ends in the three-argument constructor, which rejects a null or empty sum; the
 * algorithm defaults to greedy when not given. The nested Builder fills in one request in place
 * and hands that same instance back from build.
 */
package ru.torteza.payout;

import ru.torteza.hardware.currency.Sum;

public final class PayoutRequest {
    private Sum sum;

    private String algorithm;

    private String token;

    private PayoutRequest(Sum sum) {
        this(sum, "greedy");
    }

    /**
     * Accepts a null algorithm; PayoutDispatcher then uses the greedy solver.
     */
    public PayoutRequest(Sum sum, String algorithm) {
        this(sum, algorithm, "");
    }

    private PayoutRequest(Sum sum, String algorithm, String token) {
        if (sum == null || sum.isEmpty())
            throw new IllegalArgumentException(new StringBuilder("Wrong sum: ").append(sum).toString());
        this.sum = sum;
        this.algorithm = algorithm;
        this.token = token;
    }

    public final Sum getSum() {
        return sum;
    }

    public final String getAlgorithm() {
        return algorithm;
    }

    private String getToken() {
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

    @Override
    public final String toString() {
        return new StringBuilder()
                .append("PayoutRequest{")
                .append("sum=").append(sum)
                .append(", algorithm=").append(algorithm)
                .append('}')
                .toString();
    }

    public static final class Builder {
        /**
         * Later with calls change this same object, so they also alter a request already returned
         * by build.
         */
        private PayoutRequest request;

        private Builder(Sum sum) {
            this.request = new PayoutRequest(sum, "greedy");
        }

        private Builder withAlgorithm(String algorithm) {
            // Unlike the public constructor, the builder refuses a null algorithm.
            if (algorithm == null) throw new IllegalArgumentException("Algorithm is null");
            this.request.setAlgorithm(algorithm);
            return this;
        }

        private Builder withToken(String token) {
            this.request.setToken(token);
            return this;
        }

        private PayoutRequest build() {
            return this.request;
        }
    }
}
