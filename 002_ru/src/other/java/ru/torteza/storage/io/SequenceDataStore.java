/*
 * Keeps integer counters keyed by sequence id in one map. The map is read lazily through ObjectIO
 * on first use and written back in full each time a counter advances. Methods synchronize on the
 * instance.
 */
package ru.torteza.storage.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Хранит счетчики последовательностей по их идентификаторам в одном объекте.
 * Для работы ему требуется сериализатор.
 */
public class SequenceDataStore {
    private final ObjectIO<HashMap<Integer, Integer>> objectIO;
    private HashMap<Integer, Integer> data;

    public SequenceDataStore(Serializator serializator) {
        if (serializator == null) throw new NullPointerException("Serializator must be not null");
        objectIO = new ObjectIO<>(serializator);
    }

    public synchronized int current(int sequenceId){
        load();
        return getCount(sequenceId);
    }

    /**
     * A new id starts at 0, so its first call returns 1 and stores 1, and the next call returns 2;
     * the value is written before it is returned.
     */
    public synchronized int next(int sequenceId){
        load();
        int res = getCount(sequenceId) + 1;
        data.put(sequenceId, res);
        objectIO.write(data);
        return res;
    }

    private int getCount(int sequenceId){
        Integer count = data.get(sequenceId);
        return count != null ? count : 0;
    }

    private void load(){
        if (data == null) {
            data = objectIO.read(new HashMap<Integer, Integer>());
            Iterator<Map.Entry<Integer, Integer>> it = data.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<Integer, Integer> e = it.next();
                // Zero entries can be dropped because getCount already reports 0 for an absent id.
                if (e.getValue() == 0) it.remove();
            }
        }
    }
}
