/*
 * Callback that receives a scanned code one character at a time.
 */
package ru.torteza.hdw.dev.barcode;

public interface ScanListener2
{

    public void onScan(char c);

}
