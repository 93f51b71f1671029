/*
 * Ties several card dispensers into one machine that serves jobs by card type and keeps per-box
 * card counters. Each dispenser gets a CounterListener that adds every CardFlow's box counts to
 * CounterStorage, then passes the flow on to the listeners registered with addListener. dispense
 * picks the first healthy dispenser holding the job's card type and wraps the job in a
 * JobOperation, which turns dispenser states into DispenserJob events. getStatus, addCount and
 * resetCount read and change the same counters, keyed by box ids of device class 15, dispenser
 * number and box number.
 */
package ru.torteza.hdw.dev.cvd.machine;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralriro.model.hardware.BoxId;
import ru.ralriro.model.hardware.BoxSpecificationDto;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.cvd.BoxFlow;
import ru.torteza.hdw.dev.cvd.CardDispenser;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CardFlow;
import ru.torteza.hdw.dev.cvd.CardFlowListener;
import ru.torteza.hdw.dev.cvd.DispenseException;
import ru.torteza.hdw.dev.cvd.DispenseOperation;
import ru.torteza.hdw.handling.DeviceState;

public class DispenserMachine {

    private static final Logger LOG = LoggerFactory.getLogger("ru.torteza.hdw.dev.cvd.machine.DispenserMachine");

    private final List<CardDispenserDriver> drivers;
    private final List<BarcodeDevice> barcodeReaders;
    /**
     * Insertion-ordered and free of duplicates, so a listener added twice is still called once per
     * event, and listeners run in the order they were added.
     */
    private final Set<CardFlowListener> listeners = new LinkedHashSet<>();
    /**
     * Card type names of all dispensers, filled once in the constructor; dispense rejects a job
     * whose type is missing here before it looks at any dispenser state.
     */
    private final Set<String> cardTypes = new TreeSet<>();
    private final CounterStorage counter;

    public DispenserMachine(List<CardDispenserDriver> drivers, List<BarcodeDevice> barcodeReaders, File counterStore) {
        if (drivers == null || drivers.isEmpty()) throw new IllegalArgumentException("CardDispenserDrivers is null or empty");

        this.drivers = drivers;
        this.barcodeReaders = barcodeReaders;

        // Two dispensers with the same card type leave one entry in the set.
        drivers.forEach(driver -> cardTypes.add(driver.getDispenser().getCardType().getType()));

        // Each dispenser gets its own CounterListener, and all of them feed the shared counter and
        // listener set.
        drivers.forEach(driver -> driver.getDispenser().addListener(new CounterListener()));

        LOG.info("Counter file: {}", counterStore);
        // Counts saved by earlier runs are loaded from this file here.
        counter = new CounterStorage(counterStore);
        LOG.info("Machine counts: {}", counter.getCounts());
    }

    private class CounterListener implements CardFlowListener {

        @Override
        public void onIssued(CardFlow cardFlow) {
            // Counters are updated before outside listeners run, so a listener that calls
            // getStatus already sees the new count.
            recordCounts(cardFlow);
            listeners.forEach(machineCardListener -> machineCardListener.onIssued(cardFlow));
        }

        @Override
        public void onTaken(CardFlow cardFlow) {
            recordCounts(cardFlow);
            listeners.forEach(machineCardListener -> machineCardListener.onTaken(cardFlow));
        }

        @Override
        public void onCaptured(CardFlow cardFlow) {
            recordCounts(cardFlow);
            listeners.forEach(machineCardListener -> machineCardListener.onCaptured(cardFlow));
        }

        /**
         * Example: a flow for dispenser 2 whose box 0 count is -1 lowers the counter of box id
         * (15, 2, 0) by one.
         */
        private void recordCounts(CardFlow cardFlow) {
            for (BoxFlow boxFlow : cardFlow.getBoxFlows()) {
                BoxId boxId = new BoxId(15, cardFlow.getDeviceNumber(), boxFlow.getBoxNumber());
                LOG.info("Process count: {} -> {}", boxFlow.getCount(), boxId);
                counter.add(boxId, boxFlow.getCount());
            }
            // The blank line separates one flow's log entries from the next.
            LOG.info("\n");
        }
    }

    public void addListener(CardFlowListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener is null");
        listeners.add(listener);
    }

    public List<BarcodeDevice> getBarcodeReaders() {
        return barcodeReaders;
    }

    public List<CardDispenserDriver> getDrivers() {
        return drivers;
    }

    /**
     * Builds one entry per driver, in driver order: the dispenser number, card type, box 0's count
     * for the deprecated count field, the status mapped from the device state, and every box with
     * its stored count.
     */
    public DispenserMachineStatus getStatus() {
        List<DispenserMachineStatus.DispenserInfo> dispensers = new LinkedList<>();

        for (CardDispenserDriver driver : drivers) {
            CardDispenser dispenser = driver.getDispenser();
            DispenserMachineStatus.DispenserStatus dispenserStatus = toStatus(driver.getDispenser().getState());

            dispensers.add(new DispenserMachineStatus.DispenserInfo(
                    dispenser.getDeviceId().getNumber(),
                    dispenser.getCardType(),
                    counter.get(new BoxId(15, dispenser.getDeviceId().getNumber(), 0)),
                    dispenserStatus,
                    getBoxes(dispenser)));
        }

        return new DispenserMachineStatus(dispensers);
    }

    /**
     * Only boxes a dispenser declares may be changed, and a count of 0 or more needs a loadable
     * box. Example: addCount((15, 1, 0), 50) on a box that can load adds 50 to its stored count.
     */
    public void addCount(BoxId id, int count) {
        checkBoxAccess(id, count);

        LOG.info("Add count: {} -> {}", count, id);

        counter.add(id, count);
    }

    public void resetCount(BoxId id) {
        // Passing -1 checks the box as an extraction, so only boxes that allow extraction can be
        // reset to 0.
        checkBoxAccess(id, -1);

        LOG.info("Reset count: {}", id);

        counter.reset(id);
    }

    public void dispense(DispenserJob job) throws DispenserMachineException {
        if (job == null) throw new IllegalArgumentException("DispenserJob is null");

        LOG.info("Process job: {}", job);

        // The type check comes first, so an unknown type fails even when every dispenser is
        // healthy.
        if (!cardTypes.contains(job.getCardType())) throw new DispenserMachineException("Cart with type=" + job.getCardType() + " can't be processed");

        boolean hasOperable = false;
        // Any healthy dispenser passes this check, whatever its card type; if only dispensers of
        // other types are healthy, the job fails further below instead.
        for (CardDispenserDriver driver : drivers) if (driver.getDispenser().isOk()) hasOperable = true;

        if (!hasOperable) throw new DispenserMachineException("Machine has not operable dispensers");

        try {
            // The first dispenser in driver order that is healthy and holds the job's type takes
            // the job, and other dispensers are not tried if it throws. Example: with drivers [A
            // type x failing, B type x ok], B gets the job.
            for (CardDispenserDriver driver : drivers) {
                CardDispenser dispenser = driver.getDispenser();
                if (dispenser.isOk() && dispenser.getCardType().getType().equals(job.getCardType())) {
                    dispenser.dispense(new JobOperation(job));
                    return;
                }
            }
        } catch (DispenseException e) {
            // The dispenser's error is rethrown wrapped in a machine error.
            throw new DispenserMachineException(e);
        }

        // Reached when no healthy dispenser holds the job's card type.
        throw new DispenserMachineException("Can't process job with card: " + job.getCardType());
    }

    /**
     * Adapts a DispenserJob to the dispenser's DispenseOperation: it remembers the last scanned
     * barcode and turns each reported state into one event for the job's listener.
     */
    private class JobOperation implements DispenseOperation {

        private final DispenserJob job;

        private String barcode;

        public JobOperation(DispenserJob job) {
            this.job = job;
        }

        @Override
        public UUID getSessionId() {
            return job.getSessionId();
        }

        @Override
        public void onBarcode(String barcode) {
            LOG.info("onBarcode: {}", barcode);
            // The barcode is only stored, because this override skips the default BarcodeChecker
            // path; the value rides on the Issued event.
            this.barcode = barcode;
        }

        @Override
        public void setState(State state) {
            // onState is overridden below, so this does not loop back through the interface
            // default, in which onState calls setState; a driver calling either method produces
            // one event.
            onState(state);
        }

        @Override
        public void onState(State state) {
            LOG.info("onState: {}", state);

            DispenserJob.Listener listener = job.getListener();

            // Failure maps to Failure, CardIssued to Issued with the last barcode or null,
            // CardCapture to Captured and CardTaken to Taken; a null state sends nothing.
            if (state == State.Failure) {
                listener.onEvent(new DispenserJob.DispenserEvent(DispenserJob.Event.Failure));
            } else if (state == State.CardIssued) {
                listener.onEvent(new DispenserJob.DispenserEvent(DispenserJob.Event.Issued, this.barcode));
            } else if (state == State.CardCapture) {
                listener.onEvent(new DispenserJob.DispenserEvent(DispenserJob.Event.Captured));
            } else if (state == State.CardTaken) {
                listener.onEvent(new DispenserJob.DispenserEvent(DispenserJob.Event.Taken));
            }
        }
    }

    private DispenserMachineStatus.DispenserStatus toStatus(DeviceState state) {
        // No state at all is reported as Failure.
        if (state == null) return DispenserMachineStatus.DispenserStatus.Failure;

        // A healthy state is NearEmpty when flag bit 0 is set: flags 3 give NearEmpty, flags 2
        // give Ok.
        if (state.isOk()) {
            // bit 0 of the flags marks a nearly empty dispenser
            if ((state.getFlags() & 1) != 0) return DispenserMachineStatus.DispenserStatus.NearEmpty;
            return DispenserMachineStatus.DispenserStatus.Ok;
        } else if (state.getState() == -3) {
            return DispenserMachineStatus.DispenserStatus.Empty;
        }

        return DispenserMachineStatus.DispenserStatus.Failure;
    }

    /**
     * One entry per box specification, in the dispenser's order, with the stored count, or 0 when
     * none is stored.
     */
    private List<DispenserMachineBox> getBoxes(CardDispenser cardDispenser) {
        List<DispenserMachineBox> result = new LinkedList<>();

        for (BoxSpecificationDto box : cardDispenser.getBoxSpecifications()) {
            result.add(new DispenserMachineBox(box, counter.get(new BoxId(15, cardDispenser.getDeviceId().getNumber(), box.getNumber()))));
        }

        return result;
    }

    /**
     * Checks that the box id belongs to a dispenser of this machine and that the box allows the
     * change; a count of 0 or more is treated as a load, a negative count as an extraction.
     */
    private void checkBoxAccess(BoxId boxId, int count) {
        if (boxId == null) throw new IllegalArgumentException("BoxId is null");
        // Only ids of device class 15 can name a dispenser box.
        if (boxId.getDeviceClass() != 15) throw new IllegalArgumentException("Wrong device class: " + boxId.getDeviceClass());

        for (CardDispenserDriver driver : drivers) {
            CardDispenser dispenser = driver.getDispenser();

            // If several dispensers share this number, the search moves on to the next one when
            // this one lacks the box.
            if (dispenser.getDeviceId().getNumber() == boxId.getDeviceNumber()) {
                for (BoxSpecificationDto box : dispenser.getBoxSpecifications()) {
                    if (box.getNumber() == boxId.getBoxNumber()) {
                        if (count >= 0 && !box.isCanLoad()) throw new IllegalArgumentException("Can't load to box: " + boxId);
                        if (count < 0 && !box.isCanExtract()) throw new IllegalArgumentException("Can't extract from box: " + boxId);
                        return;
                    }
                }
            }
        }

        // No dispenser of this machine declares this box.
        throw new IllegalArgumentException("Wrong box: " + boxId);
    }
}
