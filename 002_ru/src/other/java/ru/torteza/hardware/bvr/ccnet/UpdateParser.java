/*
 * Reads an Intel HEX firmware image and cuts it into UpdateBlocks of a given size for Updater to
 * send. Data records are grouped under the upper address set by the last extended linear address
 * record. The end-of-file record closes the final group. Each group is then split into blocks that
 * carry the group's upper address, the lower address of the group's first record and the
 * concatenated data bytes.
 */
package ru.torteza.hardware.bvr.ccnet;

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

    public static List<UpdateBlock> parse(File source, int blocksize) throws UpdateFailureException {

        // A LinkedHashMap keeps the groups in the order their upper address first appears. A later
        // run under an upper address already seen is appended to that earlier group.
        LinkedHashMap<Integer, List<String>> adressBlocks = new LinkedHashMap<>();
        boolean endFlag = false;
        int currenthAdr = 0x0000;

        LinkedList<String> strings = new LinkedList<>();
        LinkedList<UpdateBlock> result = new LinkedList<>();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(source));

            String line;

            while ((line = br.readLine()) != null) {

                // Spaces are removed before matching, and matches() must cover the whole line.
                // Only extended address records with exactly four address digits and a checksum,
                // data records of byte count 0x10, and the exact end record are recognised. All
                // other lines are ignored.
                String current = line.replace(" ", "");
                if (current.matches("^:02000004[0-9a-fA-F]{6}")) {

                    if (!strings.isEmpty()) {
                        if (adressBlocks.containsKey(currenthAdr)) {
                            adressBlocks.get(currenthAdr).addAll(strings);
                        } else {
                            adressBlocks.put(currenthAdr, strings);
                        }

                        strings = new LinkedList<>();
                    }
                    // Characters 9 to 12 are the record's four-digit upper address field.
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
            
            // A file with no end record fails, even when it holds complete data records.
            if (!endFlag) {
                throw new UpdateFailureException("Ending of code not founded");
            }


            for (Map.Entry b : adressBlocks.entrySet()) {

                // Each record carries 16 bytes, so a block spans blocksize/16 records. For
                // example, 40 records with blocksize 256 give 2 blocks and a third, 128 bytes long,
                // of the 8 leftover records.
                for (int i = 0; i < (16 * ((List<String>) b.getValue()).size() + blocksize - 1) / blocksize; i++) {
                    UpdateBlock curb = new UpdateBlock();
                    // Every block is full except possibly the last. For example, 40 records with a
                    // block size of 256 give lengths 256, 256 and 128.
                    int length = Math.min(blocksize, 16 * ((List<String>) b.getValue()).size() - i * blocksize);
                    curb.setLen(length);
                    curb.sethAdr((int) b.getKey());
                    // Characters 3 to 6 of a record are its 16-bit load address. The block's lower
                    // address comes from its first record only, so the records in a group are
                    // assumed to be contiguous.
                    curb.setlAdr(Integer.parseInt(((List<String>) b.getValue()).get(i * blocksize / 16).substring(3, 7), 16));
                    for (int j = 0; j < length / 16; j++) {
                        // Characters 9 to 40 are the record's 16 data bytes. The trailing checksum
                        // is left out.
                        curb.addData(((List<String>) b.getValue()).get(i * blocksize / 16 + j).substring(9, 41));
                    }
                    result.add(curb);
                }
            }

            return result;

        } catch (IOException ex) {
            throw new UpdateFailureException(ex);
        } finally {
            IOUtils.closeQuietly(br);
        }
    }
}
