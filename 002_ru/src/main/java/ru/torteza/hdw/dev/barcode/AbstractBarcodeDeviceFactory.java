/*
 * Base type for barcode device factories; it adds no members to BarcodeDeviceFactory.
 */
package ru.torteza.hdw.dev.barcode;

public abstract class AbstractBarcodeDeviceFactory implements BarcodeDeviceFactory {}
