/*
 * Declares a final class with no fields, constants or methods.
 */
package ru.torteza.storage.transfer;

public final class TransferUtils {
}
