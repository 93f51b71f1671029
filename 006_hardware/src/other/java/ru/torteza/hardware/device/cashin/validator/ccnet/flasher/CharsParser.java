/*
 * Reads an Intel HEX text image and regroups its 16-byte data records into write blocks of
 * blockSize bytes. buildMap groups data lines by the upper 16 address bits from extended linear
 * address records, in first-seen order. parse then packs consecutive lines of each group into
 * blocks with full addresses, and fillData turns each record's hex digits into bytes.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hdw.UpdateFailureException;

class CharsParser implements FileParser
{

    private final Logger log;

    CharsParser(Logger log)
    {
        this.log = log;
    }

    @Override
    public List<UpdateBlock> parse(File file, int blockSize) throws UpdateFailureException
    {
        LinkedList<UpdateBlock> result = new LinkedList<UpdateBlock>();

        log.debug("-----------Start parsing file");
        try(BufferedReader br = new BufferedReader(new FileReader(file));)
        {
            LinkedHashMap<Integer, List<String>> adressBlocks = buildMap(br);

            for(Map.Entry<Integer, List<String>> b : adressBlocks.entrySet())
            {
                //количество блоков записи для данного адреса
                int destBlocksCount = 16 * b.getValue().size() / blockSize;
                // With 64 records and blockSize 256, destBlocksCount is 16*64/256 = 4 and each
                // block takes 16 records; records beyond the last full block are not emitted.
                for(int i = 0; i < destBlocksCount; i++)
                {
                    byte[] destBlock = new byte[blockSize];
                    // A blockSize that is not a multiple of 16 leaves trailing zeros: blockSize 40
                    // gives 2 records, 32 bytes filled and 8 left zero.
                    int sourceBlocksCount = blockSize / 16;
                    // Only the first record's 16-bit offset (characters 3-6) is used, so the
                    // block's records are taken as contiguous; upper 0x0001 with offset 0x2000
                    // gives 0x12000.
                    int address = (b.getKey() << 16) + Integer.parseInt(b.getValue().get(i * sourceBlocksCount).substring(3, 7), 16);
                    //получаем блок записи за несколько блоков извлечения данных
                    for(int j = 0; j < sourceBlocksCount; j++)
                    {
                        // Characters 9-40 are the 32 hex digits of the record's 16 data bytes,
                        // after the colon, length, offset and type fields.
                        String sourceData = b.getValue().get(i * sourceBlocksCount + j).substring(9, 41);
                        fillData(sourceData, destBlock, j * 16);
                    }
                    result.add(new UpdateBlock(address, destBlock));
                }
            }
            log.debug("-----------Parsed blocks: " + result.size());
        } catch(FileNotFoundException e)
        {
            throw new UpdateFailureException("Can't open rom file", e);
        } catch(IOException e)
        {
            throw new UpdateFailureException(e);
        }
        return result;
    }

    /**
     * The group key starts at 0 and changes at each address record; a key seen again gets the new
     * lines appended. Input ending without the end-of-file record throws.
     */
    private LinkedHashMap<Integer, List<String>> buildMap(BufferedReader br) throws IOException, UpdateFailureException
    {
        LinkedHashMap<Integer, List<String>> adressBlocks = new LinkedHashMap<Integer, List<String>>();
        boolean endFlag = false;
        int currenthAdr = 0;
        LinkedList<String> strings = new LinkedList<String>();
        String line;
        while((line = br.readLine()) != null)
        {
            String current = line.replace(" ", "");
            log.debug("current line: " + current);
            // matches() needs the whole line to fit: type 04, four address digits and two checksum
            // digits.
            if(current.matches("^:02000004[0-9a-fA-F]{6}"))
            {
                if(!strings.isEmpty())
                {
                    if(adressBlocks.containsKey(currenthAdr))
                    {
                        log.debug("  adding to existing key");
                        adressBlocks.get(currenthAdr).addAll(strings);
                    } else
                    {
                        log.debug("  creating new address key");
                        adressBlocks.put(currenthAdr, strings);
                    }
                    strings = new LinkedList<String>();
                }
                // Characters 9-12 are the upper address bits, so :020000040001F9 sets 0x0001.
                currenthAdr = Integer.parseInt(current.substring(9, 13), 16);
                continue;
            }
            if(current.matches("^:10.*"))
            {
                log.debug(String.format("    put data into address key: 0x%04x", currenthAdr));
                strings.add(current);
                continue;
            }
            // The end-of-file record stores the pending lines under the current key and marks the
            // file complete.
            if(current.matches("^:00000001FF"))
            {
                log.debug(" parsing finished");
                endFlag = true;
                if(adressBlocks.containsKey(currenthAdr))
                {
                    adressBlocks.get(currenthAdr).addAll(strings);
                } else
                {
                    adressBlocks.put(currenthAdr, strings);
                }
            }
        }

        if(!endFlag) throw new UpdateFailureException("Ending of code not founded");
        return adressBlocks;
    }

    private void fillData(String source, byte[] dest, int position)
    {
        // Each pair of hex digits becomes one byte from position onward; FF becomes -1 after the
        // cast.
        for(int i = 0; i < source.length() / 2; i++)
        {
            dest[position + i] = (byte) Integer.parseInt(source.substring(2 * i, 2 * (i + 1)), 16);
        }
    }

}
