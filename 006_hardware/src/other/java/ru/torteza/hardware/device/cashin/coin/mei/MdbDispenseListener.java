/*
 * Callback receiving how many coins one tube-count drop showed dispensed.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

interface MdbDispenseListener {

    void onDispenseCoins (int dispensed);

}
