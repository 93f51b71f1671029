/*
 * Passes each message it receives straight to ProblemNotifier as a problem report.
 */
package ru.torteza.application;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.hdw.MessageListener;

public final class ProblemReporter implements MessageListener {

    @Override
    public final void onMessage(final String msg) {
        ProblemNotifier.notifyProblem(msg);
    }
}
