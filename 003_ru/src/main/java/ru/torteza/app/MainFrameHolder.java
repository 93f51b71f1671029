/*
 * Shares one Swing JFrame through a static field, which is null until setMainFrame is called.
 */
package ru.torteza.app;

import javax.swing.JFrame;

public final class MainFrameHolder {
    private static JFrame mainFrame;

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    public static void setMainFrame(JFrame frame) {
        mainFrame = frame;
    }
}
