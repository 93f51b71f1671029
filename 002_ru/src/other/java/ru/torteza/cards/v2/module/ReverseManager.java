/*
 * Reverses the last operation on its own thread, retrying according to a ReverseBehavior and
 * reporting failures to the emergency listener. executeReverse starts a ReverseTask only when none
 * is running. The task clears taskStarted when it finishes, so a later call can start another.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.ServerConnector;

public class ReverseManager
{

    private final ServerConnector serverConnector;
    private final ReverseBehavior behavior;
    private final EmergencyEventListener emListener;
    private final Logger log;

    private volatile boolean taskStarted;

    public ReverseManager(ServerConnector serverConnector, EmergencyEventListener emListener,
                          Logger log, ReverseBehavior behavior)
    {
        this.serverConnector = serverConnector;
        this.behavior = behavior;
        this.emListener = emListener;
        this.log = log;
    }

    public synchronized void executeReverse()
    {
        // Calls made while a task is running are ignored, not queued.
        if(!taskStarted)
        {
            taskStarted = true;
            ReverseTask reverseTask = new ReverseTask();
            reverseTask.start();
        }
    }

    private class ReverseTask extends Thread
    {
        public void run()
        {
            log.info("Start reverse task...");
            int attemptNumber = 0;
            boolean reversed;
            // The reversal is tried first, and only failures count as attempts. With an attempts
            // count of 3 there are up to four reverseLast calls with three waits; with 0 there is
            // one call; with -1 the counter never matches and retries continue until success.
            while(!(reversed = serverConnector.reverseLast()) && behavior.getAttemptsCount() != attemptNumber)
            {
                attemptNumber++;
                int tryTimeout = behavior.getAttemptTimeout(attemptNumber);
                log.info("Attempt: "+attemptNumber+" , timeout: "+tryTimeout+"s");
                emListener.onProblem(EmergencyEvent.REVERSE_FAILED, null);
                threadSleep(tryTimeout);
            }
            if(!reversed)
            {
                log.info("...Fail.Stop reverse task");
                emListener.onProblem(EmergencyEvent.REVERSE_FAILED, "Stop reverse task");
            }
            else
                log.info("...Success.Stop reverse task");
            taskStarted = false;
        }

        void threadSleep(int tryTimeout)
        {
            // Seconds are converted to milliseconds in long arithmetic, so large timeouts do not
            // overflow int.
            try{sleep(tryTimeout*1000L);}
            catch (InterruptedException e)
            {
                // Сигнал о принудительном завершении потока
                Thread.currentThread().interrupt();
            }
        }
    }
}
