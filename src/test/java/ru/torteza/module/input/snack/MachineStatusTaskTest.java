/*
 * Drives a MachineStatusTask against a SnackMachine that is installed as the default instance, and
 * records each listener callback in results. The position of each entry shows which outcome each
 * onComplete chose. A success adds the string "success", while a status or dispense answer that
 * fails is passed back unchanged through onResult.
 */
package ru.torteza.module.input.snack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

/**
 * The snack sale goes on only when the machine is selling (mode 2) without a fault, and a
 * dispense succeeds only when every answer of the machine has result 0.
 */
class MachineStatusTaskTest {

    /**
     * Shared by both callbacks: the string "success" marks onSuccess, and anything else is the
     * object that was given to onResult.
     */
    private final List<Object> results = new ArrayList<Object>();

    private final ResultListener listener = new ResultListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onResult(Object object) {
            results.add(object);
        }
    };

    @Test
    void statusAndDispenseDecideSuccess() {
        SnackMachine machine = new SnackMachine();
        // The machine is installed as the default before the task is built.
        SnackMachine.setDefaultInstance(machine);
        MachineStatusTask task = new MachineStatusTask(listener, "wait", Locale.ENGLISH);

        task.onComplete(task.execute());
        assertEquals("success", results.get(0));

        // setState(1, 0) puts the machine in mode 1 with no fault, which is not selling, so the
        // status object itself comes back as the result.
        machine.setState(1, 0);
        Object notSelling = task.execute();
        task.onComplete(notSelling);
        assertSame(notSelling, results.get(1));
        assertEquals(1, ((StatusSM) notSelling).getMode());

        // Snack 3 is stocked with 2 items: dispensing 1 succeeds, and asking for 5 exceeds the
        // stock, so that answer comes back as a result.
        machine.stock(new Snack(3, "Bar", 50.0, 2));
        task.onComplete(machine.dispenseSnack(3, 1));
        assertEquals("success", results.get(2));
        Object tooMany = machine.dispenseSnack(3, 5);
        task.onComplete(tooMany);
        assertSame(tooMany, results.get(3));
        task.onComplete(null);
        // There are four entries before this call, so the null completion adds exactly one more.
        assertEquals(5, results.size());
    }
}
