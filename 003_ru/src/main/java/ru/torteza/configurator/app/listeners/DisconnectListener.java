/*
 * On an action it runs a task on the TaskExecutor that calls ConnectionManager.disconnectAll, with
 * no input from any panel. The task's onResult then reports, through the LazyInitializator, either
 * success or the failure message followed by the OperationResult's result text.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.OperationResult;

public class DisconnectListener implements ActionListener {

    private final LazyInitializator initializator;
    private final TaskExecutor executor;
    private final ConnectionManager connectionManager;

    public DisconnectListener(LazyInitializator initializator, TaskExecutor executor,
            ConnectionManager connectionManager) {
        this.initializator = initializator;
        this.executor = executor;
        this.connectionManager = connectionManager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        executor.execute(new ConnectionTask());
    }

    private class ConnectionTask extends Task {

        public ConnectionTask() {
            // The task gets an empty name because it is not tied to one connection.
            super("");
        }

        @Override
        public Object execute() {
            return connectionManager.disconnectAll();
        }

        @Override
        public void onResult(Object object) {
            // The object passed in is whatever execute returned, so it is always the
            // OperationResult from disconnectAll.
            OperationResult res = (OperationResult) object;
            if (res.isError()) {
                initializator.getDialog(Messages.get("listener.disconnection.fail") + res.getResult(), true);
            } else {
                initializator.getDialog(Messages.get("listener.disconnection.succsess"), true);
            }
        }
    }
}
