/*
 * Runnable handler whose completion state callers can poll.
 */
package ru.torteza.hardware.epp.stub.driver.handler;

public interface Handler extends Runnable {
    
    boolean isComplete();
    
}
