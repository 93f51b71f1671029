/*
 * Keeps per-box card counts in memory and mirrors them to a JSON file. The file is read once in
 * the constructor, and each add or reset rewrites it completely. The public methods synchronize on
 * the storage object, so concurrent callers cannot interleave their map updates.
 */
package ru.torteza.hdw.dev.cvd.machine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import ru.ralriro.model.hardware.BoxId;
import ru.ralriro.model.hardware.BoxIdJsonAdapter;

class CounterStorage {
    private final File file;
    private final Gson gson;

    private final Counts counts;

    public CounterStorage(File file) {
        this.file = file;

        // Complex map key serialization sends the BoxId keys through BoxIdJsonAdapter instead of
        // writing their toString text, so load can read them back as BoxId values.
        gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .registerTypeAdapter(BoxId.class, new BoxIdJsonAdapter())
                .create();

        this.counts = load();
    }

    public synchronized void add(BoxId boxId, int count) {
        if (boxId == null) throw new IllegalArgumentException("BoxId is null");

        // Adds count to the stored value, starting from 0 for a box not seen yet; a negative count
        // lowers it. Example: stored 5, then add(id, -2), leaves 3. Sums past Integer.MAX_VALUE
        // wrap around.
        counts.getCounts().put(boxId, counts.getCounts().getOrDefault(boxId, 0) + count);

        // The whole map is written after every change; a write error is swallowed, which leaves
        // only the in-memory value updated.
        save();
    }

    public synchronized void reset(BoxId boxId) {
        if (boxId == null) throw new IllegalArgumentException("BoxId is null");

        // Removing the key makes get report 0 for this box.
        counts.getCounts().remove(boxId);

        save();
    }

    public synchronized int get(BoxId boxId) {
        if (boxId == null) throw new IllegalArgumentException("BoxId is null");

        return counts.getCounts().getOrDefault(boxId, 0);
    }

    /**
     * Returns the live object, not a copy, so changes made through it skip the lock and are not
     * saved.
     */
    public synchronized Counts getCounts() {
        return counts;
    }

    private void save() {
        // FileOutputStream truncates the file before the new JSON is written.
        try (OutputStream fos = new FileOutputStream(file)) {
            fos.write(gson.toJson(counts).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
        }
    }

    private Counts load() {
        // A missing, unreadable, empty or malformed file all yield empty counts; Gson returns null
        // for empty input, and that case is caught by the null check.
        if (file.exists() && file.canRead()) {
            try {
                String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                Counts counts = gson.fromJson(json, Counts.class);
                if (counts != null) return counts;
            } catch (IOException | NumberFormatException | JsonParseException ignore) {
            }
        }

        return new Counts(new HashMap<>());
    }

    /**
     * Wrapper that Gson writes as an object holding the single counts map.
     */
    public static class Counts {

        private Map<BoxId, Integer> counts;

        public Counts(Map<BoxId, Integer> counts) {
            this.counts = counts;
        }

        public Map<BoxId, Integer> getCounts() {
            return counts;
        }

        @Override
        public String toString() {
            return "Values{" +
                    "counts=" + counts +
                    '}';
        }
    }
}
