package snack.machine.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

/*
 * Stand-in for the snack machine vendor library (the machine and its library are not here): a
 * machine in memory. It starts ready, stocked from the settings file named by -Dsnack.machine.config
 * (a line a slot: id=name;price;count, UTF-8), else empty; stock(...) loads products. A dispense takes the
 * count from the slot's stock, or answers with result 1 (unknown slot) or 2 (not enough stock).
 */
public class SnackMachine {

    private static SnackMachine instance = load(System.getProperty("snack.machine.config"));

    private final Map<Integer, Snack> slots = new LinkedHashMap<Integer, Snack>();
    private int mode = StatusSM.MODE_READY;
    private int statusError;

    /** A machine stocked from the settings file, in slot order; empty without one. */
    static SnackMachine load(String path) {
        final SnackMachine machine = new SnackMachine();
        if (path == null) {
            return machine;
        }
        final Properties slots = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            slots.load(reader);
        } catch (IOException ex) {
            Logger.getLogger(SnackMachine.class).error("Snack machine settings not read: " + path, ex);
            return machine;
        }
        final TreeMap<Integer, String> sorted = new TreeMap<Integer, String>();
        for (String id : slots.stringPropertyNames()) {
            sorted.put(Integer.valueOf(id.trim()), slots.getProperty(id));
        }
        for (Map.Entry<Integer, String> slot : sorted.entrySet()) {
            final String[] fields = slot.getValue().split(";");
            machine.stock(new Snack(slot.getKey(), fields[0].trim(), Double.parseDouble(fields[1].trim()),
                    Integer.parseInt(fields[2].trim())));
        }
        return machine;
    }

    public static SnackMachine getDefaultInstance() {
        return instance;
    }

    public static void setDefaultInstance(SnackMachine machine) {
        instance = machine;
    }

    public synchronized void stock(Snack snack) {
        slots.put(snack.getId(), snack);
    }

    public synchronized void setState(int mode, int statusError) {
        this.mode = mode;
        this.statusError = statusError;
    }

    public synchronized StatusSM getStatus() {
        return new StatusSM(mode, statusError);
    }

    /**
     * Products by slot id (as text), in slot order.
     */
    public synchronized HashMap<String, Snack> getSnacks() {
        final HashMap<String, Snack> result = new LinkedHashMap<String, Snack>();
        for (Snack snack : slots.values()) {
            result.put(String.valueOf(snack.getId()), snack);
        }
        return result;
    }

    public synchronized ResNumCntAnswer[] dispenseSnack(int id, int count) {
        final Snack snack = slots.get(id);
        final int result;
        if (snack == null) {
            result = 1;
        } else if (count <= 0 || snack.getCount() < count) {
            result = 2;
        } else {
            snack.setCount(snack.getCount() - count);
            snack.setAvailable(snack.getCount() > 0);
            result = 0;
        }
        return new ResNumCntAnswer[] {new ResNumCntAnswer(id, count, 0), new ResNumCntAnswer(id, count, result)};
    }
}
