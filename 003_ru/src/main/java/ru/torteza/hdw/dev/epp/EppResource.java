/*
 * Handle to something held on the device, freed by calling release.
 */
package ru.torteza.hdw.dev.epp;

public interface EppResource {

    public void release();
}
