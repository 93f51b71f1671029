/*
 * Callback contract that StateHandler drives, one method per decoded event, called in the order
 * the codes appear in a reply. Channel arguments are the unsigned byte after the code, 0 to 255.
 * List arguments hold the records SSPUtils decoded, possibly fewer than the block's count byte.
 */
package ru.torteza.hdw.proto.essp;

import java.util.List;

import ru.torteza.hardware.currency.Sum;

public interface StateListener {

    public void onSlaveReset();

    public void onRead(int channel);

    public void onCredit(int channel);

    public void onRejecting();

    public void onRejected();

    public void onStacking();

    public void onStacked();

    public void onStoredInPayout();

    public void onSafeJam();

    public void onUnsafeJam();

    public void onDisabled();

    public void onFraudAttempt(int channel);

    public void onStackerFull();

    public void onNoteClearedFront(int channel);

    public void onNoteClearedBox(int channel);

    public void onBoxRemoved();

    public void onBoxReplaced();

    /**
     * Receives the unsigned code for any byte without its own case.
     */
    public void onUnknownState(int state);

    public void onEmpting();

    public void onEmpted();

    public void onSmartEmpting(List<Sum> amount);

    public void onSmartEmptied(List<Sum> amount);

    public void onDispensing(List<Sum> amount);

    public void onDispensed(List<Sum> amount);

    public void onCalibrationFault();

    public void onJammed(List<Sum> amount);

    public void onHalted(List<Sum> amount);

    public void onIncompleteFloat(List<IncompleteSum> amount);

    public void onIncompletePayout(List<IncompleteSum> amount);

    public void onFloating(List<Sum> amount);

    public void onFloated(List<Sum> amount);

    public void onTimeout(List<Sum> amount);
}
