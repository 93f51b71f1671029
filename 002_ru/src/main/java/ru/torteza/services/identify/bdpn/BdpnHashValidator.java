/*
 * Maps a phone number to an operator id using a text file of numbers, each tagged with a one-digit
 * operator id. load reads the file twice. The first pass counts numbers per operator and
 * five-digit prefix. The second pass stores each four-digit suffix in an array sized from that
 * count. getOperator scans every operator's buckets for the suffix.
 */
package ru.torteza.services.identify.bdpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.utils.FileUtil;
import ru.torteza.services.identify.MobileIdentifier;

class BdpnHashValidator implements MobileIdentifier {

    private final File file;
    /**
     * Maps operator id to prefix to suffix array, and is null until load runs. Slot 0 of each
     * array is bookkeeping: the count, then the fill cursor, then -1 once the array is sorted.
     */
    private Map<Short, Map<Integer, short[]>> data;

    public BdpnHashValidator(File file) {
        this.file = file;
    }

    @Override
    public short getOperator(String number) {
        // For "x123456789" the key is 12345 and the suffix is 6789; character 0 is skipped.
        int key = Integer.parseInt(number.substring(1, 6));
        short val = Short.parseShort(number.substring(6, 10));
        for (Map.Entry<Short, Map<Integer, short[]>> entry : data.entrySet()) {
            Map<Integer, short[]> m = entry.getValue();
            short[] ns = m.get(key);
            if (ns != null) {
                // Each bucket is sorted on the first lookup that reaches it. Setting slot 0 to -1
                // first keeps the marker at index 0, since suffixes parsed from digits are not
                // negative.
                if (ns[0] != -1) {
                    ns[0] = -1;
                    Arrays.sort(ns);
                }
                // Because the search starts at index 1, any hit is positive. Operators are tried
                // in HashMap order.
                if (Arrays.binarySearch(ns, 1, ns.length, val) > 0) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    @Override
    public void load() throws IOException {
        data = new HashMap<>();
        // buildTree must run first, because fill expects every map and count array to exist
        // already.
        buildTree(file);
        fill(file);
    }

    private void buildTree(File file) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                String num = line.substring(1, 10);
                int key = Integer.parseInt(num.substring(0, 5));
                short idProv = Short.parseShort(line.substring(11, 12));
                Map<Integer, short[]> prvMap = data.get(idProv);
                if (prvMap == null) {
                    prvMap = new HashMap<>();
                    data.put(idProv, prvMap);
                }
                short[] ns = prvMap.get(key);
                if (ns == null) {
                    ns = new short[1];
                    prvMap.put(key, ns);
                }
                ns[0]++;
            }
        }
        finally {
            FileUtil.close(br);
        }
    }

    private void fill(File file) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                String num = line.substring(1, 10);
                int key = Integer.parseInt(num.substring(0, 5));
                short val = Short.parseShort(num.substring(5, 9));
                short idProv = Short.parseShort(line.substring(11, 12));
                Map<Integer, short[]> set = data.get(idProv);
                short[] ns = set.get(key);
                // A length-1 array still holds buildTree's count. For a count of 3 it becomes 4
                // slots, the suffixes go to indexes 1 to 3, and slot 0 ends at 3.
                if (ns.length == 1) {
                    ns = new short[ns[0] + 1];
                    ns[0] = 0;
                    set.put(key, ns);
                }
                ns[0]++;
                ns[ns[0]] = val;
            }
        }
        finally {
            FileUtil.close(br);
        }
    }
}
