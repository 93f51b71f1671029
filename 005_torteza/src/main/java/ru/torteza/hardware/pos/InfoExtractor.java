/*
 * Contract for reading a device's model id, model name and firmware text.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

public interface InfoExtractor {

    int getModelId() throws IOException;

    String getModel() throws IOException;

    String getFirmware() throws IOException;

}
