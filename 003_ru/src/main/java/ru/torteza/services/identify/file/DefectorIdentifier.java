/*
 * Maps a numeric string to a service id using the table in defectors.csv. load must run first: it
 * builds sorted cumulative boundaries, a parallel array of byte indexes and a map from each index
 * back to its service id, and identify reads all three through a binary search.
 */
package ru.torteza.services.identify.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.util.FileUtils2;
import ru.torteza.services.identify.NumberIdentifier;
import ru.torteza.services.identify.ResourceReader;

final class DefectorIdentifier implements NumberIdentifier {
    private final File file;
    private int[] ranges;
    private byte[] serviceIds;
    private Map<Byte, Short> indexServices;
    private Map<Short, Byte> serviceIndexes;

    public DefectorIdentifier(File dir) {
        this.file = dir;
    }


    @Override
    public final short identify(String number) {
        // Only a number exactly equal to a stored running total is found; a value between totals
        // gives a negative index.
        int index = Arrays.binarySearch(ranges, Integer.parseInt(number));

        if (index < 0)
            return -1; //В случае когда искомый номер не попадает в границы или дефектный -1

        return indexServices.get(serviceIds[index]);
    }


    @Override
    public final void load() throws IOException {
        BufferedReader br = null;
        try {

            String record;
            int num = 0;
            // The first line holds the record count that sizes both arrays, so it must be at least
            // the number of data lines.
            if ((record = (br = ResourceReader.openReader(file, "defectors.csv")).readLine()) == null
                    || !record.matches("\\d+"))
                throw new IOException("Wrong header, record count must be numeric");
            num = Integer.parseInt(record);
            ranges = new int[num];
            serviceIds = new byte[num];
            indexServices = new HashMap<Byte, Short>();
            serviceIndexes = new HashMap<Short, Byte>();
            {
                short serviceId = 0;
                Byte serviceIdx;
                int idx = 0;
                int fullRecord = 0;
                String[] strings;
                while ((record = br.readLine()) != null) {
                    strings = record.split(":");
                    fullRecord += Integer.parseInt(strings[0]);
                    ranges[idx] = fullRecord;
                    if (strings.length > 1)
                        serviceId = Short.parseShort(strings[1]);
                    if ((serviceIdx = serviceIndexes.get(serviceId)) == null) {
                        // Each new service id gets the next index, which is the map size cast to
                        // byte, so indexes stay distinct for at most 256 ids.
                        serviceIdx = (byte) serviceIndexes.size();
                        indexServices.put(serviceIdx, serviceId);
                        serviceIndexes.put(serviceId, serviceIdx);
                    }
                    serviceIds[idx++] = serviceIdx;
                }

            }
        } finally {
            FileUtils2.closeQuietly(br);
        }
    }
}
