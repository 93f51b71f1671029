/*
 * Keeps per-id, per-type advertising counters in memory and writes them to one serialized file
 * after every change. The constructor loads the file before any other call can reach the data.
 * Increments add to counters, and drainStatistics hands out the collected counters stamped with
 * their period and starts a fresh set. The mutating methods are synchronized on the store, so the
 * recorder and the reset task can share it.
 */
package ru.torteza.application.statistic.adv;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public final class AdvStatisticStore {

    private File file;
    private StoreData data;
    private Logger logger;

    public AdvStatisticStore(String fileName) throws FileUtilException {
        file = FileUtil.ensureFile(fileName);
        logger = Logger.getLogger("app");
        logger.setAdditivity(false);
        load();
    }

    public final synchronized void increment(int id, AdvStatisticType type) {
        Map<String, AdvStatistic> stat = data.getStat();
        // The key is the id's digits followed by the type's string form, so id 12 with type T maps
        // to "12T"; the first event creates a counter at 1, and later ones add 1.
        String key = new StringBuilder().append(id).append(type).toString();
        if (stat.get(key)==null) {
            AdvStatistic st = new AdvStatistic();
            st.setId(id);
            st.setType(type);
            st.setCount(1);
            stat.put(key,st);
        } else {
            stat.get(key).setCount(stat.get(key).getCount() + 1);
        }
        // The file is rewritten on every single event.
        save();
    }

    /**
     * Counts each id in the list the same way increment does, but writes the file once for the
     * whole batch; a null or empty list changes nothing and writes nothing.
     */
    final synchronized void incrementAll(List<Integer> bi, AdvStatisticType type) {
        if (bi != null && !bi.isEmpty()) {
            for (Integer id : bi) {
                Map<String, AdvStatistic> stat = data.getStat();
                String key = new StringBuilder().append(id).append(type).toString();
                if (stat.get(key) == null) {
                    AdvStatistic st = new AdvStatistic();
                    st.setId(id);
                    st.setType(type);
                    st.setCount(1);
                    stat.put(key, st);
                } else {
                    stat.get(key).setCount(stat.get(key).getCount() + 1);
                }
            }
            save();
        }
    }

    public final synchronized List<AdvStatistic> drainStatistics() {
        logger.info("Обнуляю adv статистику");
        StoreData newSd = new StoreData();
        Map<String, AdvStatistic> stat = data.getStat();
        List<AdvStatistic> st = new LinkedList<AdvStatistic>();
        for (AdvStatistic s : stat.values()) {
            // Each entry covers the span from the old data's start to the new data's start.
            s.setFrom(data.getFrom());
            s.setTo(newSd.getFrom());
            st.add(s);
        }
        // Swapping in the new data and saving it writes the empty set to the file, so a restart
        // does not count the drained events again.
        data = newSd;
        save();
        return st;
    }

    public final Date getFrom() {
        return data.getFrom();
    }

    private void load() {
        ObjectInputStream ois = null;
        try {
            // An empty file ends in EOFException, which is accepted quietly; other read errors are
            // logged, and a failed read or a foreign object falls back to new StoreData below.
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            if (obj instanceof StoreData) {
                data = (StoreData) obj;
            }
        } catch (EOFException e) {
            // ok
        } catch (Exception ex) {
            logger.error(ex,ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    // ok
                }
            }
        }
        if (data == null) {
            data = new StoreData();
        }
    }

    private void save() {
        ObjectOutputStream oos = null;
        logger.debug("save new data: "+data);
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(data);
        } catch (Exception ex) {
            logger.error(ex, ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ex) {
                    //ok
                }
            }
        }
    }

}
