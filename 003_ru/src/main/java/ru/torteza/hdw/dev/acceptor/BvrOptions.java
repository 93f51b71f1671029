/*
 * Wraps a single payout profile string for the BVR options. The value is fixed at construction,
 * and the text form shows it in quotes.
 */
package ru.torteza.hdw.dev.acceptor;

/**
 * Класс-обёртка для опций BVR.
 *
 */
public final class BvrOptions {

    private final String payoutProfile;

    private BvrOptions(String payoutProfile) {
        this.payoutProfile = payoutProfile;
    }

    private String getPayoutProfile() {
        return payoutProfile;
    }


    @Override
    public final String toString() {
        return "BvrOptions{"
                + ", payoutProfile='" + payoutProfile + '\'' + '}';
    }

}
