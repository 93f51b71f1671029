/*
 * Builds a read-only log viewer: a tabbed pane fills the panel's center, and each of its five tabs
 * holds a non-editable text area inside a scroll pane. The areas are created once as final fields
 * and handed out through getters, so whatever fills them writes into these shared instances. Tab
 * indexes follow the order of the addTab calls, so 0 to 4 map to net, cashin, print, modem and
 * update.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Вкладка журналов сервисного меню: пять вкладок в порядке сеть, купюроприёмник, печать, модем,
 * обновление, в каждой текст журнала только для чтения.
 */
public class LogPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final JTextArea networkLogTextArea = createTextArea();
    private final JTextArea cashinLogTextArea = createTextArea();
    private final JTextArea printLogTextArea = createTextArea();
    private final JTextArea modemLogTextArea = createTextArea();
    private final JTextArea updateLogTextArea = createTextArea();

    public LogPanel() {
        super(new BorderLayout());
        tabbedPane.addTab("net", new JScrollPane(networkLogTextArea));
        tabbedPane.addTab("cashin", new JScrollPane(cashinLogTextArea));
        tabbedPane.addTab("print", new JScrollPane(printLogTextArea));
        tabbedPane.addTab("modem", new JScrollPane(modemLogTextArea));
        tabbedPane.addTab("update", new JScrollPane(updateLogTextArea));
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Shared factory, so every log uses the same 13-point plain font; setEditable(false) stops
     * users typing into a log but still lets code append text.
     */
    private static JTextArea createTextArea() {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setFont(new Font("Tahoma", Font.PLAIN, 13));
        return area;
    }

    /**
     * Exposed so callers can select a tab by index, which follows the addTab order in the
     * constructor.
     */
    public final JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public final JTextArea getNetworkLogTextArea() {
        return networkLogTextArea;
    }

    public final JTextArea getCashinLogTextArea() {
        return cashinLogTextArea;
    }

    public final JTextArea getPrintLogTextArea() {
        return printLogTextArea;
    }

    public final JTextArea getModemLogTextArea() {
        return modemLogTextArea;
    }

    public final JTextArea getUpdateLogTextArea() {
        return updateLogTextArea;
    }
}
