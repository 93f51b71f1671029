/*
 * Immutable options for a bill validator that carry only a payout profile name.
 */
package ru.torteza.hdw.dev.cashacc;

public class BvrOptions {

    private final String payoutProfile;

    public BvrOptions(String payoutProfile) {
        this.payoutProfile = payoutProfile;
    }

    public String getPayoutProfile() {
        return payoutProfile;
    }

    @Override
    public String toString() {
        // Builds the text from payoutProfile alone, for example "BvrOptions{, payoutProfile='x'}"
        // for "x".
        return "BvrOptions{" + ", payoutProfile='" + payoutProfile + '\'' + '}';
    }
}
