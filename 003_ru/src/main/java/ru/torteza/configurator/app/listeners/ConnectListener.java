/*
 * On an action it reads the connection name selected in the network panel and hands a
 * ConnectionTask to the TaskExecutor. The task's execute calls ConnectionManager.connect with that
 * name. Its onResult shows a dialog through the LazyInitializator: the success message, or the
 * failure message followed by the OperationResult's result text.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.NetworkPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.OperationResult;

public class ConnectListener implements ActionListener {

    private final LazyInitializator initializator;
    private final TaskExecutor executor;
    private final NetworkPanel panel;
    private final ConnectionManager connectionManager;

    public ConnectListener(LazyInitializator initializator, TaskExecutor executor,
            NetworkPanel panel, ConnectionManager connectionManager) {
        this.initializator = initializator;
        this.executor = executor;
        this.panel = panel;
        this.connectionManager = connectionManager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The selected combo item must carry a String connection name; a different object type
        // fails the cast.
        ComboBoxItem cbi = (ComboBoxItem) panel.getConnectionsComboBox().getSelectedItem();
        executor.execute(new ConnectionTask((String) cbi.getObject()));
    }

    private class ConnectionTask extends Task {

        private final String name;

        public ConnectionTask(String name) {
            // The task is named after the connection it opens.
            super(name);
            this.name = name;
        }

        @Override
        public Object execute() {
            return connectionManager.connect(name);
        }

        @Override
        public void onResult(Object object) {
            // The object passed in is whatever execute returned, so it is always the
            // OperationResult from connect.
            OperationResult res = (OperationResult) object;
            if (res.isError()) {
                initializator.getDialog(Messages.get("listener.connection.fail") + res.getResult(), true);
            } else {
                initializator.getDialog(Messages.get("listener.connection.succsess"), true);
            }
        }
    }
}
