/*
 * Turns an Intel HEX firmware file into UpdateBlock objects, which Updater.onlyLoad writes one by
 * one. The class has a private constructor and offers a single static method. Lines are read with
 * spaces removed. Records of type 04 switch the current upper address, records beginning ":10" are
 * buffered as 16-byte data records, and the end record flushes the buffer. Lines of any other kind
 * are ignored.
 */
package ru.torteza.hardware.bvr.ccnet.driver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import ru.torteza.hdw.UpdateFailureException;

class UpdateParser {

    private UpdateParser() {
    }

    /**
     * Reads an Intel HEX file. Data records are grouped under the upper address from the preceding
     * type 04 record and cut into blocks of blocksize bytes. Each block takes blocksize/16
     * consecutive records; with 256, 48 records give 3 blocks, and records past the last whole
     * block make a last, shorter block.
     */
    public static List<UpdateBlock> parse(File source, int blocksize)
            throws UpdateFailureException {
        // Keeps insertion order, so blocks come out in file order; records for an upper address
        // that is seen again are appended to its existing list.
        LinkedHashMap<Integer, List<String>> adressBlocks = new LinkedHashMap<Integer, List<String>>();
        boolean endFlag = false;
        int currenthAdr = 0; //current adress block
        LinkedList<String> strings = new LinkedList<String>();
        LinkedList<UpdateBlock> result = new LinkedList<UpdateBlock>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(source));
            String line;
            while ((line = br.readLine()) != null) {
                String current = line.replace(" ", "");
                if (current.matches("^:02000004[0-9a-fA-F]{6}")) {
                    if (!strings.isEmpty()) {
                        if (adressBlocks.containsKey(currenthAdr)) {
                            adressBlocks.get(currenthAdr).addAll(strings);
                        } else {
                            adressBlocks.put(currenthAdr, strings);
                        }
                        strings = new LinkedList<String>();
                    }
                    // Takes the four data digits of the type 04 record; ":020000040001F9" gives
                    // 0x0001.
                    currenthAdr = Integer.parseInt(current.substring(9, 13), 16);
                } else if (current.matches("^:10.*")) {
                    strings.add(current);
                } else if (current.matches("^:00000001FF")) {
                    endFlag = true;
                    if (adressBlocks.containsKey(currenthAdr)) {
                        adressBlocks.get(currenthAdr).addAll(strings);
                    } else {
                        adressBlocks.put(currenthAdr, strings);
                    }
                }
            }
            if (!endFlag) {
                throw new UpdateFailureException(
                        "Ending of code not founded");
            }
            for (Map.Entry<Integer, List<String>> b : adressBlocks.entrySet()) {
                // Block count is a ceiling division of the byte count; 50 records with blocksize
                // 256 give 800 bytes, so 4 blocks, the last holding 800 - 768 = 32 bytes.
                for (int i = 0; i < ((16 * b.getValue().size() + blocksize - 1) / blocksize); i++) {
                    UpdateBlock curb = new UpdateBlock();
                    int length = Math.min(blocksize, 16 * b.getValue().size() - i * blocksize);
                    curb.setLen(length);
                    curb.sethAdr(b.getKey());
                    // The low address comes from the address field of the block's first record,
                    // read from characters 3 to 7.
                    curb.setlAdr(Integer.parseInt(b.getValue().get(
                            i * (blocksize / 16)).substring(3, 7), 16));

                    // Characters 9 to 41 are the 32 hex digits, that is 16 bytes, of each record,
                    // so a block takes length/16 records.
                    for (int j = 0; j < length / 16; j++) {
                        curb.addData(b.getValue()
                                .get(i * (blocksize / 16) + j).substring(9, 41));
                    }
                    result.add(curb);
                }
            }
        } catch (IOException ex) {
            throw new UpdateFailureException(ex);
        } finally {
            // The reader is closed on every path, including failures.
            IOUtils.closeQuietly(br);
        }
        return result;
    }
}
