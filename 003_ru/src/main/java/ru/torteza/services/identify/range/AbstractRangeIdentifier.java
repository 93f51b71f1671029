/*
 * Loads capacity.csv from the given directory into a subclass. A numeric count line goes to
 * setCount, then each begin:end:operator line goes to addEntry with a running index, and
 * markLoaded runs after the last line.
 */
package ru.torteza.services.identify.range;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import ru.torteza.services.identify.NumberIdentifier;
import ru.torteza.services.identify.ResourceReader;

abstract class AbstractRangeIdentifier implements NumberIdentifier {
    private final File dir;

    public AbstractRangeIdentifier(File dir) {
        this.dir = dir;
    }


    @Override
    public final void load() throws IOException {
        try (BufferedReader capacityReader = ResourceReader.openReader(dir, "capacity.csv")) {
            String record;
            if ((record = capacityReader.readLine()) == null
                    || !record.matches("\\d+"))
                throw new IOException("Wrong header, record count must be numeric");
            // The count must be at least the number of data lines, since it sizes the subclass
            // storage.
            setCount(Integer.parseInt(record));
            int index = 0;
            String[] recordParts;
            while ((record = capacityReader.readLine()) != null) {
                recordParts = record.split(":");
                addEntry(index++, recordParts[0], recordParts[1], Short.parseShort(recordParts[2]));
            }

            markLoaded();
        } catch (IOException e) {
            clearEntries();
            throw e;
        }
    }

    protected abstract void setCount(int count);

    protected abstract void addEntry(int index, String begin, String end, short operator);

    protected abstract void clearEntries();

    protected abstract void markLoaded();
}
