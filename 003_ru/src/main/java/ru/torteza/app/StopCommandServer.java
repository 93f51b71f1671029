/*
 * Lets a second process stop a running application over a loopback socket on the port from
 * SystemProperties.getAppPort(). The constructor binds the server socket and starts a daemon
 * listener thread. sendStopCommand is the client side: it connects to the same port and writes one
 * "stop" line. For each connection, the listener reads a single line and calls reset() on the
 * TaskLifecycle when that line is "stop".
 */
package ru.torteza.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.system.util.ThreadUtil;

public final class StopCommandServer {
    private static final int port;
    private static final String stopCommand = "stop";
    private TaskLifecycle application;
    private ServerSocket serverSocket;
    private Logger logger;

    public StopCommandServer(TaskLifecycle application) throws ApplicationException {
        this.application = application;
        this.logger = Logger.getLogger("start");
        // With additivity off, this logger's messages go only to appenders set on "start", not to
        // parent or root appenders.
        this.logger.setAdditivity(false);

        try {
            this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            Thread listenerThread;
            (listenerThread = new Thread(new StopCommandServer.CommandListenerThread(), "NetworkCommandListener")).setDaemon(true);
            listenerThread.start();
        } catch (IOException ex) {
            throw new ApplicationException("Не могу подключится к " + port + " порту. ", ex);
        }
    }

    /**
     * Fails with an ApplicationException when nothing listens on the port. The socket is closed in
     * finally whether or not the write succeeded, and errors on close are ignored.
     */
    public static void sendStopCommand() throws ApplicationException {
        Socket socket = null;

        try {
            BufferedWriter writer;
            (writer = new BufferedWriter(new OutputStreamWriter((socket = new Socket("127.0.0.1", port)).getOutputStream()))).write("stop\n");
            writer.flush();
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception closeEx) {
                    ;
                }
            }

        }

    }

    static {
        // Runs on class initialization, so the constructor and sendStopCommand both see the same
        // port.
        port = SystemProperties.getAppPort();
    }

    final class CommandListenerThread implements Runnable {
        private CommandListenerThread() {}

        @Override
        public final void run() {
            StopCommandServer.this.logger.info("Start thread " + (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).format(new Date()));

            // The outer loop runs only once: the inner loop ends only on interrupt, after which
            // the socket is closed and run returns.
            while(true) {
                // The interrupt flag is tested before each accept, and accept waits until a client
                // connects.
                while(!Thread.currentThread().isInterrupted()) {
                    Socket socket = null;

                    try {
                        StopCommandServer.this.logger.info("Ожидаю соединение");
                        socket = StopCommandServer.this.serverSocket.accept();
                        StopCommandServer.this.logger.info("Соединение установлено");
                        // A client that connects but sends nothing is cut off after 10 seconds.
                        // The timeout surfaces as an exception that the catch below logs.
                        socket.setSoTimeout(10000);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        String command;
                        // Only the first line of each connection is read; anything after it is
                        // dropped when the socket closes.
                        if ((command = reader.readLine()) != null) {
                            if (!command.equals("stop")) {
                                StopCommandServer.this.logger.error("Получена неизвестная команда: " + command);
                            } else {
                                writer.write("Stoping application");
                                StopCommandServer.this.logger.info("Получена команда остана приложения");
                                // With a null application, a stop command is logged but changes
                                // nothing.
                                if(StopCommandServer.this.application != null)
                                    StopCommandServer.this.application.reset();
                            }
                        } else {
                            StopCommandServer.this.logger.error("Ошибка при чтении данных");
                        }
                    } catch (Exception ex) {
                        StopCommandServer.this.logger.error(ex);
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception closeEx) {
                                ;
                            }
                        }

                    }

                    // ThreadUtil.sleep is called with 1000 before the next accept.
                    ThreadUtil.sleep(1000L);
                }

                try {
                    StopCommandServer.this.serverSocket.close();
                } catch (Exception ex) {
                    StopCommandServer.this.logger.error(ex, ex);
                }

                StopCommandServer.this.logger.info("Stop thread");
                return;
            }
        }
    }
}
