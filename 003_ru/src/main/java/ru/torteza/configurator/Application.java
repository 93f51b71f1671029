/*
 * Starts a Swing desktop program on the Swing Application Framework. main registers the Bouncy
 * Castle security provider, creates a StopCommandServer and calls launch, and the framework then
 * calls startup. startup installs a global uncaught-exception handler, turns on look-and-feel
 * window decorations and reads an optional skin class name from a UTF-8 properties file under the
 * application home. It then applies that skin, gives the OS controller a process executor and
 * shows the main view. If any step in main throws an Exception, every font default is enlarged and
 * an error dialog is shown instead.
 */
package ru.torteza.configurator;

import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdesktop.application.SingleFrameApplication;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

import ru.torteza.app.StopCommandServer;
import ru.torteza.application.UncaughtErrorHandler;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.os.OsController;

public class Application extends SingleFrameApplication {

    @Override
    protected void startup() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler());

        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        UIManager.put("ScrollBar.width", 50);
        Properties prop = new Properties();
        InputStreamReader isr = null;
        // A missing or unreadable info.properties is ignored, so prop stays empty and the default
        // skin below is used.
        try {
            isr = new InputStreamReader(new FileInputStream(PathUtils.getAppHome()
                    + File.separator + "trademark"
                    + File.separator + "info.properties"), "utf-8");
            prop.load(isr);
        } catch (Throwable ignore) {
        } finally {
            IOUtils.closeQuietly(isr);
        }
        // When the file has no "skin" key, or could not be read, MarinerSkin is used.
        String pr = prop.getProperty("skin", "org.pushingpixels.substance.api.skin.MarinerSkin");
        // An unknown or failing skin class name is swallowed, so startup carries on with whatever
        // look and feel is current.
        try {
            SubstanceLookAndFeel.setSkin(pr);
        } catch (Throwable ignore) {
        }
        OsController.getInstance().setExecutor(new ProcessExecutor());
        UIManager.put("ScrollBar.width", 50);
        show(new ApplicationView(this));
    }

    /**
     * The body is empty, so showing a window does no extra per-window setup.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     *
     * @return the instance of Application
     */
    public static Application getApplication() {
        // Returns the single instance that launch created.
        return Application.getInstance(Application.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        try {
            Security.addProvider(new BouncyCastleProvider());
            // The server is created before launch, so it exists even when launching fails.
            new StopCommandServer(null);
            launch(Application.class, args);
        } catch (Exception ex) {
            //ошибка старта
            Font font = new Font("Tahoma", Font.PLAIN, 23);
            UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
            // Every default whose String key contains ".font" is set to 23-point Tahoma, so the
            // error dialog shown next uses the larger font.
            for (Object o : uiDefaults.keySet()) {
                Object key;
                String str_key;
                if ((key = o) instanceof String) {
                    if ((str_key = (String) key).indexOf(".font") != -1) {
                        UIManager.put(str_key, font);
                    }
                }
            }
            Logger.getLogger("start").error(Messages.get("main.start.err"));
            JOptionPane.showMessageDialog(null, Messages.get("main.start.err"), Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

}
