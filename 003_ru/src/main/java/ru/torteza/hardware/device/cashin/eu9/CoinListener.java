/*
 * Callback that receives the nominal of each coin reported as accepted.
 */
package ru.torteza.hardware.device.cashin.eu9;

public interface CoinListener {

    void onCoinAccepted(int nominal);
}
