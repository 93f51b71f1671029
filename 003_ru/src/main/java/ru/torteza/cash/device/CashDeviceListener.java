/*
 * Device event callbacks: unit accepted, rejected or escrowed by product ID, plus start, stop and
 * error.
 */
package ru.torteza.cash.device;

public interface CashDeviceListener {
    
    void onUnitAccepted(int productID);
    
    void onUnitRejected(int productID);
    
    void onUnitEscrow(int productID);
    
    void onStart();
    
    void onStop();
    
    void onError();
}
