/*
 * Gives every StateListener callback an empty body, so a listener can extend it and override only
 * the events it needs. Events left alone are dropped silently.
 */
package ru.torteza.hdw.proto.essp;

import java.util.List;

import ru.torteza.hardware.currency.Sum;

public class StateAdapter implements StateListener {

    @Override
    public void onSlaveReset() {
    }

    @Override
    public void onRead(int channel) {
    }

    @Override
    public void onCredit(int channel) {
    }

    @Override
    public void onRejecting() {
    }

    @Override
    public void onRejected() {
    }

    @Override
    public void onStacking() {
    }

    @Override
    public void onStacked() {
    }

    @Override
    public void onSafeJam() {
    }

    @Override
    public void onUnsafeJam() {
    }

    @Override
    public void onDisabled() {
    }

    @Override
    public void onFraudAttempt(int channel) {
    }

    @Override
    public void onStackerFull() {
    }

    @Override
    public void onNoteClearedFront(int channel) {
    }

    @Override
    public void onNoteClearedBox(int channel) {
    }

    @Override
    public void onBoxRemoved() {
    }

    @Override
    public void onBoxReplaced() {
    }

    /**
     * StateHandler passes here the unsigned value of any byte its switch has no case for.
     */
    @Override
    public void onUnknownState(int state) {
    }

    @Override
    public void onEmpting() {
    }

    @Override
    public void onEmpted() {
    }

    /**
     * The list comes from SSPUtils.convertToSums. It may be empty when the count byte is zero or
     * missing, or hold fewer records than the count says.
     */
    @Override
    public void onSmartEmpting(List<Sum> sums) {
    }

    @Override
    public void onSmartEmptied(List<Sum> sums) {
    }

    @Override
    public void onDispensing(List<Sum> sums) {
    }

    @Override
    public void onDispensed(List<Sum> sums) {
    }

    @Override
    public void onCalibrationFault() {
    }

    @Override
    public void onJammed(List<Sum> sums) {
    }

    @Override
    public void onHalted(List<Sum> sums) {
    }

    /**
     * These records come from the 11-byte parser and do not depend on the protocol version.
     */
    @Override
    public void onIncompleteFloat(List<IncompleteSum> sums) {
    }

    @Override
    public void onIncompletePayout(List<IncompleteSum> sums) {
    }

    @Override
    public void onStoredInPayout() {
    }

    @Override
    public void onFloating(List<Sum> sums) {
    }

    @Override
    public void onFloated(List<Sum> sums) {
    }

    @Override
    public void onTimeout(List<Sum> sums) {
    }
}
