/*
 * Maps a number to a service code from a fixed-column file read in two passes. countPrefixes
 * counts the records for each service and billing code pair into one-element arrays. loadPrefixes
 * then swaps each of those for an array sized for its prefixes and fills it, so the two must run
 * in this order on an unchanged file. identify takes the billing code and prefix from fixed
 * positions in the number. It returns the first service, in map iteration order, whose array for
 * that billing code holds the prefix.
 */
package ru.torteza.services.identify.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.util.FileUtils2;
import ru.torteza.services.identify.NumberIdentifier;

final class PrefixIdentifier implements NumberIdentifier {
    private final File file;
    private Map<Short, Map<Integer, short[]>> prefixes;

    private PrefixIdentifier(File file) {
        this.file = file;
    }


    @Override
    public final short identify(String number) {
        // Character 0 of the number is skipped; characters 1 to 5 are the billing code and 6 to 9
        // the prefix, matching the record layout.
        final int bilingId = Integer.parseInt(number.substring(1, 6));
        final short prefix = Short.parseShort(number.substring(6, 10));
        short[] balingPrefixes;
        for (Map.Entry<Short, Map<Integer, short[]>> p : prefixes.entrySet()) {
            if ((balingPrefixes = p.getValue().get(bilingId)) != null) {
                // On the first lookup element 0 becomes -1 and the array is sorted in place. The
                // sentinel stays first because four-digit prefixes parse to 0 or more, so the
                // search from index 1 onward sees only real prefixes.
                if (balingPrefixes[0] != -1) {
                    balingPrefixes[0] = -1;
                    Arrays.sort(balingPrefixes);
                }
                if (Arrays.binarySearch(balingPrefixes, 1, balingPrefixes.length, prefix) > 0)
                    return p.getKey();
            }
        }
        return -1;
    }


    @Override
    public final void load() throws IOException {
        prefixes = new HashMap<Short, Map<Integer, short[]>>();
        countPrefixes(file);
        loadPrefixes(file);
    }

    /**
     * Get array of prefixes or length for future prefixes list. 0 - length field, all other - data
     *
     * @param file file with number ranges
     */
    private void countPrefixes(File file) throws IOException {
        BufferedReader br = null;
        String record, bilingId;
        int billingCode;
        short srv, count;
        Map<Integer, short[]> ranges;
        short[] range;
        try {
            br = new BufferedReader(new FileReader(file));
            while ((record = br.readLine()) != null) {
                bilingId = record.substring(1, 10);
                billingCode = Integer.parseInt(bilingId.substring(0, 5));
                // The service is the single character at position 11 of the record.
                srv = Short.parseShort(record.substring(11, 12));
                if ((ranges = prefixes.get(srv)) == null) {
                    ranges = new HashMap<Integer, short[]>();
                    prefixes.put(srv, ranges);
                }
                if ((range = ranges.get(billingCode)) == null) {
                    range = new short[1];
                    ranges.put(billingCode, range);
                }
                range[0]++;
            }
        } finally {
            FileUtils2.closeQuietly(br);
        }
    }

    /**
     * create structure for prefixes identification basing on array with length after preload database
     *
     * @param file file with ranges information
     */
    private void loadPrefixes(File file) throws IOException {
        BufferedReader br = null;
        String record, bilingId;
        int billingCode;
        short prefix, srv;
        Map<Integer, short[]> ranges;
        short[] range;
        try {
            br = new BufferedReader(new FileReader(file));
            while ((record = br.readLine()) != null) {
                bilingId = record.substring(1, 10);
                billingCode = Integer.parseInt(bilingId.substring(0, 5));
                prefix = Short.parseShort(bilingId.substring(5, 9));
                srv = Short.parseShort(record.substring(11, 12));
                ranges = prefixes.get(srv);
                // Предварительно создаем в map массив для хранения всех префиксов, первый элемент которого
                // хранит позицию записи следующего префикса
                if ((range = ranges.get(billingCode)).length == 1) {
                    // For example, a pair counted three times gets an array of length 4 with
                    // element 0 set to 1; after its three records element 0 is 4.
                    range = new short[range[0] + 1];
                    range[0] = 1;
                    ranges.put(billingCode, range);
                }
                range[range[0]++] = prefix;
            }
        } finally {
            FileUtils2.closeQuietly(br);
        }
    }
}
