/*
 * Contract for turning a firmware file into addressed blocks of a given size.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.util.List;

import ru.torteza.hdw.UpdateFailureException;

interface FileParser
{
    List<UpdateBlock> parse(File file, int blockSize) throws UpdateFailureException;
}
