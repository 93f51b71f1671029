/*
 * Checks network and server reachability for the settings currently typed into the NetworkPanel
 * and reports the results in a TestConnectionDialog. actionPerformed resets the dialog's labels to
 * a waiting state and builds a connector configuration with server and port values taken from the
 * panel. It then submits three independent checks to the ExecutorService: a public internet check,
 * a ping of the server host, and a connector ping request. Each check sets a flag (networkOk,
 * psOk, psReady), updates its own label on the event thread and calls updateResult. The third call
 * to updateResult re-enables the close button and writes a summary based on psReady and networkOk.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.configurator.TestConnectionDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.NetworkPanel;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.srv.connector.AbstractConnector;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorConfigurationException;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ConnectorFactory2;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.system.util.net.NetworkUtil;

public class TestConnectionListener implements ActionListener {

    private final JFrame owner;
    private final NetworkPanel panel;
    private final LazyInitializator lazyInitializator;
    private final ExecutorService executorService;
    /**
     * Created lazily by getDialog and reused across runs, which is why actionPerformed resets
     * every label before each test.
     */
    private TestConnectionDialog dialog;
    private ConnectorConfiguration2 configuration;
    private final Logger log;

    /**
     * Counts the finished checks in the current run; it is reset to 0 before the checks are
     * submitted and incremented only inside the synchronized updateResult.
     */
    private int counter;

    /**
     * Written by the worker threads and read by the summary runnable; psOk only decides the
     * ping-server label and is not part of the summary.
     */
    private boolean networkOk;
    private boolean psOk;
    private boolean psReady;

    public TestConnectionListener(JFrame owner, NetworkPanel panel,
                                  LazyInitializator lazyInitializator,
                                  ExecutorService executorService) {
        this.owner = owner;
        this.panel = panel;
        this.lazyInitializator = lazyInitializator;
        this.executorService = executorService;
        log = Logger.getLogger("scanner");
        log.setAdditivity(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a default connector there is nothing to build the test configuration from, so an
        // error dialog is shown and no check starts.
        if (AppConfiguration.getInstance().getDefaultConnector() != null) {
            log.info("-----------------------------------------------------------");
            TestConnectionDialog testDialog;
            (testDialog = getDialog()).getPingPublicLabel().setText(Messages.get("listener.test-connection.result.wait"));
            testDialog.getPingPublicLabel().setForeground(Color.BLACK);
            testDialog.getPingPsLabel().setText(Messages.get("listener.test-connection.result.wait"));
            testDialog.getPingPsLabel().setForeground(Color.BLACK);
            testDialog.getRequestPsLabel().setText(Messages.get("listener.test-connection.result.wait"));
            testDialog.getRequestPsLabel().setForeground(Color.BLACK);
            testDialog.getHelpLabel().setText("");
            testDialog.getTotalLabel().setText(Messages.get("listener.test-connection.result.wait"));
            // Close stays disabled until updateResult has counted all three finished checks.
            testDialog.getCloseButton().setEnabled(false);
            testDialog.setVisible(true);
            // A new ConnectorConfiguration2 is built from the default connector, and its server,
            // http-port and port params are then overridden with the panel's text, so the checks
            // use the values as typed.
            this.configuration = new ConnectorConfiguration2(AppConfiguration.getInstance().getDefaultConnector());
            configuration.getParams().put(
                    "server", panel.getServerAddressTextField().getText());
            configuration.getParams().put(
                    "http-port", panel.getHttpPortTextField().getText());
            configuration.getParams().put(
                    "port", panel.getHttpsPortTextField().getText());
            log.info(Messages.get("listener.test-connection.conf") + configuration);
            // The reset comes before the submissions; if it came after, a fast check's increment
            // could be wiped and the count would never reach 3.
            counter = 0;
            // The three checks run concurrently and may finish in any order; only the count, not
            // the order, triggers the summary.
            executorService.submit(new PingNetwork());
            executorService.submit(new PingServer());
            executorService.submit(new RequestServer());
        } else {
            lazyInitializator.getDialog(Messages.get("listener.test-connection.err.nokey"), true);
        }
    }

    private TestConnectionDialog getDialog() {
        // The first call creates the dialog and positions it relative to the owner frame; later
        // calls return the same instance.
        if (dialog == null) {
            dialog = new TestConnectionDialog(owner, false);
            dialog.setLocationRelativeTo(owner);
        }
        return dialog;
    }

    // called once by each of the three checks; the summary is shown after the last one
    private synchronized void updateResult() {
        counter++;
        // Only the third increment matches, so the summary is scheduled once per run; the label
        // update goes through invokeLater because this method runs on a worker thread.
        if (counter == 3) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getDialog().getCloseButton().setEnabled(true);
                    String message;
                    // psReady takes priority, so a successful server request reports ok even if
                    // the public check failed; otherwise networkOk picks between the key error and
                    // the network error. E.g. networkOk true with psReady false gives the
                    // key-error message.
                    if (psReady) {
                        message = Messages.get("listener.test-connection.ok");
                    } else {
                        if (networkOk) {
                            message = Messages.get("listener.test-connection.err.key");
                        } else {
                            message = Messages.get("listener.test-connection.err.network");
                        }
                    }
                    getDialog().getTotalLabel().setText(message);
                }
            });

        }
    }

    private class PingNetwork implements Runnable {

        @Override
        public void run() {
            log.info(Messages.get("listener.test-connection.ping-public"));
            networkOk = NetworkUtil.isInternetAvailable();
            if (!networkOk) {
                log.error(Messages.get("listener.test-connection.ping-public.err"));
                // Label changes are handed to the event thread with invokeLater instead of being
                // made here on the executor thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getPingPublicLabel().
                                setText(Messages.get("listener.test-connection.result.err"));
                        getDialog().getPingPublicLabel().setForeground(Color.RED);
                    }
                });
            } else {
                log.info(Messages.get("listener.test-connection.ping-public.ok"));
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getPingPublicLabel().
                                setText(Messages.get("listener.test-connection.result.succsess"));
                        getDialog().getPingPublicLabel().setForeground(Color.GREEN);
                    }
                });
            }
            updateResult();
        }
    }

    private class PingServer implements Runnable {

        @Override
        public void run() {
            // The host is the server param set from the panel in actionPerformed; if the
            // configuration or its params are null, null is passed to pingHost.
            String ip = configuration != null && configuration.getParams() != null ?
                    configuration.getParams().get("server") : null;
            log.info(Messages.get("listener.test-connection.ping-ps") + ip);
            psOk = NetworkUtil.pingHost(ip);
            if (!psOk) {
                log.error(Messages.get("listener.test-connection.ping-ps.err"));
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getPingPsLabel().
                                setText(Messages.get("listener.test-connection.result.err"));
                        getDialog().getPingPsLabel().setForeground(Color.RED);
                    }
                });
            } else {
                log.info(Messages.get("listener.test-connection.ping-ps.ok"));
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getPingPsLabel().
                                setText(Messages.get("listener.test-connection.result.succsess"));
                        getDialog().getPingPsLabel().setForeground(Color.GREEN);
                    }
                });
            }
            updateResult();
        }
    }

    private class RequestServer implements Runnable {

        @Override
        public void run() {
            log.info(Messages.get("listener.test-connection.request"));
            // psReady is cleared first so that any exception below leaves it false for the
            // summary.
            psReady = false;
            try {
                log.info(Messages.get("listener.test-connection.request.create"));
                ProxyConfiguration proxy;
                proxy = new ProxyConfiguration();
                proxy.setUseProxy(panel.getUseProxyCheckBox().isSelected());
                proxy.setProxyHost(panel.getProxyHostTextField().getText());
                proxy.setProxyPort(panel.getProxyPortTextField().getText());
                proxy.setAuthProxy(panel.getUseProxyAuthCheckBox().isSelected());
                proxy.setProxyUser(panel.getProxyUserTextField().getText());
                proxy.setProxyPassword(panel.getProxyPasswordTextField().getText());
                AbstractConnector serverInterface;
                serverInterface = ConnectorFactory2.createConnector(configuration.getType(),
                        configuration, proxy, new AppStateWatcherStub());
                log.info(Messages.get("listener.test-connection.request.exec"));
                // psReady needs a non-null ping result, while the green label below is set
                // whenever ping returns without throwing.
                psReady = serverInterface.ping() != null;
                log.info(Messages.get("listener.test-connection.request.succsess"));
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getRequestPsLabel().
                                setText(Messages.get("listener.test-connection.result.succsess"));
                        getDialog().getRequestPsLabel().setForeground(Color.GREEN);
                    }
                });
            } catch (ConnectorException ex) {
                log.info(Messages.get("listener.test-connection.request.error"), ex);
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getRequestPsLabel().
                                setText(Messages.get("listener.test-connection.result.err"));
                        getDialog().getRequestPsLabel().setForeground(Color.RED);
                    }
                });
            } catch (ConnectorConfigurationException ex) {
                log.info(Messages.get("listener.test-connection.request.error"), ex);
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getRequestPsLabel().
                                setText(Messages.get("listener.test-connection.result.err"));
                        getDialog().getRequestPsLabel().setForeground(Color.RED);
                    }
                });
            } catch (Throwable ex) {
                log.info(Messages.get("listener.test-connection.request.error"), ex);
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getDialog().getRequestPsLabel().
                                setText(Messages.get("listener.test-connection.result.err"));
                        getDialog().getRequestPsLabel().setForeground(Color.RED);
                    }
                });
            }
            // Called after the try, so a success and every caught failure both count as a finished
            // check.
            updateResult();
        }
    }
}
