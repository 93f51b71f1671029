/*
 * Gives raw field bytes by table, row and field number, and the bundle of their names.
 */
package ru.torteza.hardware.device.print.kkm.tablelogger;

import java.io.IOException;
import java.util.ResourceBundle;

public interface KkmTableSource {
    byte[] readField(int table, int row, int field) throws IOException;
    ResourceBundle getResourceBundle();
}
