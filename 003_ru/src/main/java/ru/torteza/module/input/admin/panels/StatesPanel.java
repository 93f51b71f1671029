/*
 * Shows terminal status as a column of localized titles paired with value labels, plus buttons to
 * refresh network info and the modem signal and one to close the screen. The constructor lays the
 * title/value pairs into an inner labelPanel and puts a modemPanel in the signal row. updateTexts
 * then fills every title and the Java version, while all other values are written by callers
 * through the value-label getters. updateSignalIcon turns a numeric signal level into one of four
 * icons, and clicks on the buttons are handled outside through their getters.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.system.util.IconLoader;

public class StatesPanel {

    private JPanel mainPanel = new JPanel();
    private LabeledClickButton closeButton;
    private LabeledClickButton refreshNetworkInfoButton;
    private LabeledClickButton refreshModemSignalButton;
    private JLabel cashTitleLabel;
    private JLabel cashValueLabel;
    private JLabel coinTitleLabel;
    private JLabel coinValueLabel;
    private JLabel diskSpaceValueLabel;
    private JLabel diskSpaceTitleLabel;
    private JLabel javaValueLabel;
    private JLabel javaTitleLabel;
    private JLabel lastConnectValueLabel;
    private JLabel lastConnectTitleLabel;
    private JLabel networkValueLabel;
    private JLabel networkTitleLabel;
    private JLabel signalIconLabel;
    private JLabel signalStrengthTitleLabel;
    private JLabel signalModemUpdateLabel;
    private JLabel printerValueLabel;
    private JLabel printerTitleLabel;
    private JLabel queueValueLabel;
    private JLabel queueTitleLabel;
    private JLabel stateValueLabel;
    private JLabel stateTitleLabel;

    public StatesPanel() {
        // Same outer grid as OperationsPanel: the label block fills column 1 across rows 1 to 14,
        // and the 230-pixel column 3 holds the buttons.
        mainPanel.setLayout(new TableLayout(
                new double[] {10, TableLayout.FILL, 10, 230, 10},
                new double[] {10, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10}));

        // Column 0 (350 pixels) holds the right-aligned titles and column 2 (FILL) holds their
        // values, with a 10-pixel gap between them. Even rows 0 to 18 are ten 20-pixel lines with
        // 5-pixel gaps, so row n starts at y = n / 2 * 25; for example, the queue row 18 starts at
        // 225. Row 20 takes the remaining height.
        JPanel labelPanel = new JPanel(
                new TableLayout(new double[] {350, 10, TableLayout.FILL},
                        new double[] {20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, TableLayout.FILL}));

        // A one-row strip for the signal row: the icon and the refresh button get their preferred
        // widths, 10 pixels apart, and the update label in the last column also receives any
        // remaining width.
        JPanel modemPanel = new JPanel(new TableLayout(
                new double[] {TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.FILL},
                new double[] {TableLayout.FILL}));

// Cash
        cashTitleLabel = createRightAlignedLabel();
        // Each pair shares one row index, with the title in column 0 and the value in column 2.
        labelPanel.add(cashTitleLabel, "0,0");
        cashValueLabel = createValueLabel();
        labelPanel.add(cashValueLabel, "2,0");

// Coin
        coinTitleLabel = createRightAlignedLabel();
        labelPanel.add(coinTitleLabel, "0,2");
        coinValueLabel = createValueLabel();
        labelPanel.add(coinValueLabel, "2,2");

// Printer
        printerTitleLabel = createRightAlignedLabel();
        labelPanel.add(printerTitleLabel, "0,4");
        printerValueLabel = createValueLabel();
        labelPanel.add(printerValueLabel, "2,4");

// Network
        networkTitleLabel = createRightAlignedLabel();
        labelPanel.add(networkTitleLabel, "0,6");
        networkValueLabel = createValueLabel();
        labelPanel.add(networkValueLabel, "2,6");

// Signal strength
        signalStrengthTitleLabel = createRightAlignedLabel();
        labelPanel.add(signalStrengthTitleLabel, "0,8");
        // The signal row puts the whole modemPanel in the value column instead of a single value
        // label.
        labelPanel.add(modemPanel, "2,8");
        signalIconLabel = createValueLabel();
        // Shows no icon until updateSignalIcon runs.
        modemPanel.add(signalIconLabel, "0,0");
        refreshModemSignalButton = createButton();
        modemPanel.add(refreshModemSignalButton, "2,0");
        signalModemUpdateLabel = createSmallBoldLabel();
        modemPanel.add(signalModemUpdateLabel, "4,0");

// Last connection
        lastConnectTitleLabel = createRightAlignedLabel();
        labelPanel.add(lastConnectTitleLabel, "0,10");
        lastConnectValueLabel = createValueLabel();
        labelPanel.add(lastConnectValueLabel, "2,10");

// State
        stateTitleLabel = createRightAlignedLabel();
        labelPanel.add(stateTitleLabel, "0,12");
        stateValueLabel = createValueLabel();
        labelPanel.add(stateValueLabel, "2,12");

// Java version
        javaTitleLabel = createRightAlignedLabel();
        labelPanel.add(javaTitleLabel, "0,14");
        javaValueLabel = createValueLabel();
        labelPanel.add(javaValueLabel, "2,14");

// Disk space
        diskSpaceTitleLabel = createRightAlignedLabel();
        labelPanel.add(diskSpaceTitleLabel, "0,16");
        diskSpaceValueLabel = createValueLabel();
        labelPanel.add(diskSpaceValueLabel, "2,16");

// Queue size
        queueTitleLabel= createRightAlignedLabel();
        labelPanel.add(queueTitleLabel, "0,18");
        queueValueLabel= createValueLabel();
        labelPanel.add(queueValueLabel, "2,18");


        // labelPanel spans rows 1 to 14 of column 1; row 14 is FILL, so the block grows with the
        // window height.
        mainPanel.add(labelPanel, "1,1,1,14");

        // Cell "3,1" is the top button slot; the close button below spans rows 7 to 9 of the same
        // column.
        refreshNetworkInfoButton = ButtonFactory.createSmallButton("/icon/x48/connect_to_network.png");
        mainPanel.add(refreshNetworkInfoButton, "3,1");

        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        mainPanel.add(closeButton,"3,7,3,9");

    }

    public final void updateTexts(Locale locale) {
        // The Java version is the only value the panel sets itself, and it is read again on every
        // call; all other value labels keep whatever callers last wrote.
        javaValueLabel.setText(SystemProperties.getJavaVersion());
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
        refreshNetworkInfoButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.statesPanel.refreshNetworkInfoButton.text", locale));
        refreshModemSignalButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.statesPanel.refreshModemSignalButton.text", locale));
        cashTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.cashTitleLabel.text", locale));
        coinTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.cointTitleLabel.text", locale));
        printerTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.printerTitleLabel.text", locale));
        networkTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.networkTitleLabel.text", locale));
        signalStrengthTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.signalStrengthTitleLabel.text", locale));
        // signalModemUpdateLabel sits inside modemPanel next to the refresh button rather than in
        // column 0 with the other titles.
        signalModemUpdateLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.signalModemUpdateLabel.text", locale));
        lastConnectTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.lastConnectTitleLabel.text", locale));
        stateTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.stateTitleLabel1.text", locale));
        javaTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.javaTitleLabel.text", locale));
        diskSpaceTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.diskSpaceTitleLabel.text", locale));
        queueTitleLabel.setText(LocalizedMessages.get("AdminPanel.statesPanel.queueTitleLabel.text", locale));
    }

    public final JLabel getCashValueLabel() {
        return cashValueLabel;
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final JLabel getDiskSpaceValueLabel() {
        return diskSpaceValueLabel;
    }

    private JLabel getJavaValueLabel() {
        return javaValueLabel;
    }

    public final JLabel getLastConnectValueLabel() {
        return lastConnectValueLabel;
    }

    public final JLabel getNetworkValueLabel() {
        return networkValueLabel;
    }

    /**
     * @param level уровень сигнала (0 - 31, 99 - нет сигнала)
     */
    public final void updateSignalIcon(int level) {
        // Maps level to the index in the icon file name: 0 and 99 give signal_0, 1 gives signal_1,
        // 2 to 31 give signal_2, and anything else, such as 50 or -1, gives signal_3. For example,
        // level 17 falls to default, passes the 2..31 test and loads /icon/x16/signal_2.png.
        int index = 3;
        switch (level) {
            case 0:
            case 99:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            default:
                if (level >= 2 && level <= 31) {
                    index = 2;
                } else {
                    index = 3;
                }
        }
        // The path is built on each call from the index, so every index from 0 to 3 needs a
        // matching file under /icon/x16.
        signalIconLabel.setIcon(IconLoader.loadIcon("/icon/x16/signal_" + index + ".png"));
    }

    private JLabel getSignalIconLabel() {
        return signalIconLabel;
    }

    public final JLabel getPrinterValueLabel() {
        return printerValueLabel;
    }

    public final JLabel getQueueValueLabel() {
        return queueValueLabel;
    }

    public final LabeledClickButton getRefreshNetworkInfoButton() {
        return refreshNetworkInfoButton;
    }

    public final LabeledClickButton getRefreshModemSignalButton() {
        return refreshModemSignalButton;
    }

    public final JLabel getStateValueLabel() {
        return stateValueLabel;
    }

    public final JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Title style: bold 14-point Tahoma, right-aligned so each title ends at the 10-pixel gap
     * beside its value.
     */
    private static JLabel createRightAlignedLabel() {
        JLabel lab = new JLabel();
        lab.setFont(new Font("Tahoma", Font.BOLD, 14));
        lab.setHorizontalAlignment(SwingConstants.RIGHT);
        return lab;
    }

    /**
     * Value style: the same font as the titles but the default alignment, so values start at the
     * left edge of column 2.
     */
    private static JLabel createValueLabel() {
        JLabel lab = new JLabel();
        lab.setFont(new Font("Tahoma", Font.BOLD, 14));
        return lab;
    }

    /**
     * Builds the modem refresh button by hand, with small-button icons from ButtonIcons and a
     * plain 15-point title, instead of going through ButtonFactory like the other buttons here.
     */
    private static LabeledClickButton createButton() {
        LabeledClickButton lcb = new LabeledClickButton(0);
        lcb.getTitleLabel().setFont(new Font("Tahoma", Font.PLAIN, 15));
        lcb.setIcon(ButtonIcons.smallButtonIcon);
        lcb.setPressedIcon(ButtonIcons.smallButtonPressedIcon);
        return lcb;
    }

    /**
     * A smaller 12-point bold font for the text next to the modem refresh button.
     */
    private static JLabel createSmallBoldLabel() {
        JLabel lab = new JLabel();
        lab.setFont(new Font("Tahoma", Font.BOLD, 12));
        return lab;
    }

}
