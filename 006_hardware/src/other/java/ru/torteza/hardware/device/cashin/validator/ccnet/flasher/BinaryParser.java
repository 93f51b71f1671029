/*
 * Splits a raw firmware image into consecutive blocks of at most blockSize bytes, each tagged with
 * its byte offset in the file; open and read errors become UpdateFailureException.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hdw.UpdateFailureException;

class BinaryParser implements FileParser
{

    private final Logger log;

    BinaryParser(Logger log)
    {
        this.log = log;
    }

    @Override
    public List<UpdateBlock> parse(File file, int blockSize) throws UpdateFailureException
    {

        ArrayList<UpdateBlock> blocks = new ArrayList<UpdateBlock>();
        int parsed = 0;

        try(InputStream stream = new FileInputStream(file);)
        {
            log.debug("-----------Start parsing file");
            int available;
            // For a file stream available() reports the bytes still unread, so the loop runs until
            // the file is used up; an empty file yields an empty list.
            while((available = stream.available()) > 0)
            {
                // Only the last block can be shorter: a 600-byte file with blockSize 256 gives
                // blocks at offsets 0, 256 and 512 holding 256, 256 and 88 bytes.
                int actualLength = (available > blockSize) ? blockSize : available;
                log.debug("  actual block length");
                byte[] buffer = new byte[actualLength];
                int read = stream.read(buffer);
                if(read < buffer.length)
                {
                    throw new UpdateFailureException("Read less bytes than available");
                }
                blocks.add(new UpdateBlock(parsed, buffer));
                parsed += actualLength;
            }
            log.debug("-----------Parsed blocks: " + parsed);

        } catch(FileNotFoundException e)
        {
            throw new UpdateFailureException("Can't open rom file", e);
        } catch(IOException e)
        {
            throw new UpdateFailureException(e);
        }
        return blocks;
    }

}
