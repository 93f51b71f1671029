/*
 * Polls the driver status up to 100 times at 100 ms intervals, about 10 seconds. It returns at
 * once on a nonzero error or on mode 4 with submode 0, and silently when the tries run out. An
 * interrupt becomes an IOException.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;

public final class StatusWaiter {

    public static void waitReady(KkmDriver api, int state, int substate) throws IOException {
        int tries = 0;
        while (tries < 100) {
            OperationResult2<Status> ss = api.getStatus();
            if (ss.getError() != 0) {
                return;
            } else if (ss.getData().getMode() == 4 && ss.getData().getSubmode() == 0) {
                return;
            }

            try {
                Thread.sleep(100);
                tries++;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            }
        }
    }
}
