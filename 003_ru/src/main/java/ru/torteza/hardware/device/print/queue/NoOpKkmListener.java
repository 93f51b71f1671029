/*
 * Listener whose three callbacks do nothing, for use wherever a KkmListener is required but the
 * outcome is ignored.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

public final class NoOpKkmListener implements KkmListener {

    @Override
    public void onResult(ReportResult reportResult) { }

    @Override
    public void onError(Exception e) { }

    @Override
    public void onComplete() { }
}
