/*
 * Loads capacity.csv, optionally gzip-compressed, and hands its content to subclass callbacks. The
 * header count goes to onHeader, each "from:to:operator" line goes to onRecord with a running
 * index, and onSuccess follows the last line.
 */
package ru.torteza.services.identify.range;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import ru.torteza.services.identify.IdentifyUtil;
import ru.torteza.services.identify.MobileIdentifier;

abstract class BaseRangeIdentifier implements MobileIdentifier {
    private final File dir;

    public BaseRangeIdentifier(File dir) {
        this.dir = dir;
    }



    @Override
    public void load() throws IOException {
        try (BufferedReader br = IdentifyUtil.getBufferedReader(dir, "capacity.csv")) {
            String line = br.readLine();
            if (line == null || !line.matches("\\d+")) {
                throw new IOException("Wrong header, record count must be numeric");
            }
            onHeader(Integer.parseInt(line));
            int i = 0;
            while ((line = br.readLine()) != null) {
                String[] params = line.split(":");
                onRecord(i++, params[0], params[1], Short.parseShort(params[2]));
            }
            onSuccess();
        }
        catch (IOException ex) {
            onError();
            throw ex;
        }
    }

    protected abstract void onHeader(int recordCount);

    protected abstract void onRecord(int index, String from, String to, short operator);

    protected abstract void onError();

    protected abstract void onSuccess();
}
