package ru.torteza.hdw.base;

/**
 * Reports firmware update results to a BaseDevice as problem messages.
 */
public final class UpdateListenerAdapter implements UpdateListener {

    private BaseDevice device;

    public UpdateListenerAdapter(BaseDevice device) {
        this.device = device;
    }

    @Override
    public final void onFailure(String errorMessage) {
        device.notifyProblem("Firmware update failed: " + errorMessage);
    }

    @Override
    public final void onSuccess(long timeMillis) {
        // Whole seconds by integer division: 2500 ms is reported as "2s".
        device.notifyProblem("Firmware update success: duration=" + timeMillis/1000 + "s");
    }
}
