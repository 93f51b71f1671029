/*
 * Hands out increasing integer counters per sequence id. The whole id-to-last-value map is kept as
 * one stored object and rewritten on every next call.
 */
package ru.torteza.storage.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SequenceDataStore {
    private final ObjectIO<HashMap<Integer, Integer>> objectIO;

    private HashMap<Integer, Integer> data;

    public SequenceDataStore(Serializator serializator) {
        if (serializator == null) throw new NullPointerException("Serializator must be not null");
        this.objectIO = new ObjectIO<>(serializator);
    }

    public synchronized int current(int sequenceId) {
        load();
        return getCount(sequenceId);
    }

    /**
     * A new id starts from zero, so on an empty store next(5) returns 1 and stores {5=1}, after
     * which current(5) returns 1. A count at Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public synchronized int next(int sequenceId) {
        load();
        int res = getCount(sequenceId) + 1;
        data.put(sequenceId, res);
        objectIO.write(data);
        return res;
    }

    private int getCount(int sequenceId) {
        Integer count;
        if ((count = data.get(sequenceId)) != null)
            return count;
        return 0;
    }

    /**
     * Entries with value zero are dropped, because an absent id already counts as zero.
     */
    private void load() {
        if(data == null) {
            data = objectIO.read(new HashMap<Integer, Integer>());

            for (Iterator<Map.Entry<Integer, Integer>> it = data.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, Integer> e;
                if ((e = it.next()).getValue() == 0)
                    it.remove();
            }
        }
    }
}
