/*
 * Finds a number's operator in defectors.csv, optionally gzip-compressed. The first line gives the
 * record count. Each later line is a gap from the previous number, optionally followed by
 * ":operator"; when the operator is omitted, the previous one carries over. Numbers are kept as a
 * cumulative sorted int array, and operators as small byte indexes.
 */
package ru.torteza.services.identify.bdpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.utils.FileUtil;
import ru.torteza.services.identify.IdentifyUtil;
import ru.torteza.services.identify.MobileIdentifier;

class BdpnPlainValidator implements MobileIdentifier {

    private final File dir;

    /**
     * Ascending running sums of the gaps. This order is what lets binarySearch work.
     */
    private int[] num;
    private byte[] prov;
    /**
     * map turns a byte index back into an operator, and map2 assigns each new operator the next
     * index.
     */
    private Map<Byte, Short> map;
    private Map<Short, Byte> map2;

    public BdpnPlainValidator(File dir) {
        this.dir = dir;
    }

    @Override
    public short getOperator(String number) {
        // The whole string must equal a stored number exactly. Lines "100:2", "5", "3:7" give
        // [100, 105, 108], so "105" returns 2.
        int pos = Arrays.binarySearch(num, Integer.parseInt(number));
        if (pos < 0) {
            return -1;
        }
        else {
            return map.get(prov[pos]);
        }
    }

    @Override
    public void load() throws IOException {
        BufferedReader br = null;
        try {
            br = IdentifyUtil.getBufferedReader(dir, "defectors.csv");
            String line = br.readLine();
            // The arrays are sized from this count, so it must match the number of data lines.
            if (line == null || !line.matches("\\d+")) {
                throw new IOException("Wrong header, record count must be numeric");
            }
            int count = Integer.parseInt(line);
            num = new int[count];
            prov = new byte[count];
            map = new HashMap<>();
            map2 = new HashMap<>();
            int i = 0;
            short oper = 0;
            int base = 0;
            while ((line = br.readLine()) != null) {
                String[] params = line.split(":");
                base += Integer.parseInt(params[0]);
                num[i] = base;

                if (params.length > 1) {
                    oper = Short.parseShort(params[1]);
                }

                Byte b = map2.get(oper);
                if (b == null) {
                    b = (byte) map2.size();
                    map.put(b, oper);
                    map2.put(oper, b);
                }
                prov[i] = b;
                i++;
            }
        }
        finally {
            FileUtil.close(br);
        }
    }
}
