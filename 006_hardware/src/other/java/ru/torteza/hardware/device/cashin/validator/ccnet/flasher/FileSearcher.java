/*
 * Contract for finding a newer firmware version and its file.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;

interface FileSearcher
{

    String findVersion(String after);

    File findFile(String version);
}
