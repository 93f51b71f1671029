package snack.machine.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

/*
 * Stand-in for the snack machine vendor library (the machine and its library are not here): a
 * machine in memory. It starts ready and empty; stock(...) loads products. A dispense takes the
 * count from the slot's stock, or answers with result 1 (unknown slot) or 2 (not enough stock).
 */
public class SnackMachine {

    private static SnackMachine instance = new SnackMachine();

    private final Map<Integer, Snack> slots = new LinkedHashMap<Integer, Snack>();
    private int mode = StatusSM.MODE_READY;
    private int statusError;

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
