/*
 * Gets the terminal key from the key server. execute reads the server url from
 * resources/key-server.properties under the app home, generates a key pair and requests a point
 * key with the login, password, public key and hardware checksum. On success it combines the
 * results into a TerminalKey. Every failure is returned as an exception object. onResult shows a
 * message chosen by the exception type and reopens the load-key dialog, or otherwise hands the key
 * to the initializator.
 */
package ru.torteza.configurator.app.tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.Task;
import ru.torteza.keyclient.ErrorMessages;
import ru.torteza.keyclient.GenerateException;
import ru.torteza.keyclient.KeyClient;
import ru.torteza.keyclient.KeyClientException;
import ru.torteza.keyclient.KeyUtils;
import ru.torteza.keyclient.PointKeyResult;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.hardware.HardwareId;

/**
 * Get terminal key from key server
 *
 */
public class LoadKeyTask extends Task {

    private final String login;
    private final String password;
    private final LazyInitializator initializator;

    public LoadKeyTask(String login, String password, LazyInitializator initializator) {
        this.login = login;
        this.password = password;
        this.initializator = initializator;
    }

    @Override
    public Object execute() {
        try {
            String url;
            Properties properties = new Properties();
            FileInputStream fis = null;
            // Any error opening or reading the file is ignored and leaves the properties empty.
            // The missing url then raises the config-url exception below.
            try {
                fis = new FileInputStream(PathUtils.getAppHome() + "/resources/key-server.properties");
                properties.load(fis);
            } catch (Exception ex) {
            } finally {
                IOUtils.closeQuietly(fis);
            }
            // The url must be present and non-empty.
            if ((url = properties.getProperty("url")) == null || url.isEmpty()) {
                throw new Exception(Messages.get("LoadKeyDialog.error.config.url"));
            }

            // A new key pair is made for each request. The public half goes into the point-key
            // request, and both halves are stored in the result.
            KeyUtils.KeyPairText pair = KeyUtils.generateKeyPair();
            // The client is identified to the server by the hardware checksum.
            KeyClient client = new KeyClient(url, HardwareId.getInstance().getChecksum());
            PointKeyResult pointKey = client.requestPointKey(login, password, pair.getPublicKey());
            // Zero is success. Any other code becomes an exception carrying the text from
            // ErrorMessages.
            if (pointKey.getErrorCode() != 0) {
                throw new Exception(ErrorMessages.getMessage(pointKey.getErrorCode()));
            }

            // The login must parse as an integer. For example, "1234" gives 1234, while "abc"
            // throws NumberFormatException, which is caught and shown through its message.
            return new TerminalKey(pair.getPrivateKey(),
                    pair.getPublicKey(),
                    pointKey.getOpenServerKey(),
                    pointKey.getServerAddress(),
                    pointKey.getHttpPort(),
                    pointKey.getHttpsPort(),
                    Integer.parseInt(login));
        } catch (Exception e) {
            // Returned instead of thrown, so onResult decides how to report it.
            return e;
        }

    }

    @Override
    public void onResult(Object object) {
        // IOException shows the config message, GenerateException the generation message, and
        // KeyClientException the network message plus details. Anything else, such as a missing
        // url, shows only its own message.
        if (object instanceof Exception) {
            Exception ex = (Exception) object;
            if (object instanceof IOException) {
                initializator.getDialog(Messages.get("LoadKeyDialog.error.config"), true);
            } else if (object instanceof GenerateException) {
                initializator.getDialog(Messages.get("LoadKeyDialog.error.generate"), true);
            } else if (object instanceof KeyClientException) {
                initializator.getDialog(Messages.get("LoadKeyDialog.error.network") + ": " + ex.getMessage(), true);
            } else {
                initializator.getDialog(ex.getMessage(), true);
            }
            // Reopened so the user can try again with other credentials.
            initializator.getLoadKeyDialog().setVisible(true);
            return;
        }

        // Only non-exception results reach here, and they are always the TerminalKey built by
        // execute.
        initializator.loadTerminalKey((TerminalKey) object);
    }

}
