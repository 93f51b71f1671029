/*
 * Builds a report screen that combines five small buttons and a large close button with a date
 * range, a detail check box and a button that asks for a report over that range. applyLocale both
 * localizes the texts and resets the inputs: it ticks the check box and sets the range to the
 * previous calendar month, so calling it again discards what the user picked. Getters hand the
 * buttons, pickers and check box to the caller, which reads the chosen dates and flag.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

public class KkmReportPanel {

    private JPanel panel;
    private LabeledClickButton closeButton;
    private LabeledClickButton testSellButton;
    private LabeledClickButton xReportButton;
    private LabeledClickButton zReportButton;
    private LabeledClickButton zReportMemButton;
    private LabeledClickButton testFiscalButton;
    private LabeledClickButton rangeReportButton;
    private JXDatePicker beginPicker;
    private JLabel beginLabel;
    private JXDatePicker endPicker;
    private JLabel endLabel;
    private JLabel titleLabel;
    private JCheckBox detailCheckBox;

    public KkmReportPanel() {
        panel = new JPanel();

        // Columns are margin, two 230-px columns with a 20-px gap, a fill column, a right-hand
        // 230-px column and margin. Rows are margin, 54-px button rows at indices 1, 3, 5, 10, 12,
        // 14 and 16 with 20-px gaps, two 27-px rows at 7 and 8, and a final fill row.
        double[][] size = {{10, 230, 20, 230, -1, 230, 10},
                {10, 54, 20, 54, 20, 54, 20, 27, 27, 20, 54, 20, 54, 20, 54, 20, 54, -1}};

        panel.setLayout(new TableLayout(size));

        zReportButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        panel.add(zReportButton, "1,1");

        xReportButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        panel.add(xReportButton, "1,3");

        zReportMemButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        panel.add(zReportMemButton, "3,1");

        testSellButton = ButtonFactory.createSmallButton("/icon/x48/test-purchase.png");
        panel.add(testSellButton, "3,3");

        testFiscalButton = ButtonFactory.createSmallButton("/icon/x48/test-fiscal-client.png");
        panel.add(testFiscalButton, "1,5");

        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        // Rows 7 to 10 give 27 + 27 + 20 + 54 = 128 px for the large button in the right-hand
        // column.
        panel.add(closeButton, "5,7,5,10");

        beginLabel = new JLabel();
        beginLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        // Spans rows 8 and 9 and is aligned left and bottom, so the label sits at the bottom of
        // that 47-px band, directly above its picker in row 10 and below the title centred in row
        // 8.
        panel.add(beginLabel, "1,8,1,9,l,b");

        beginPicker = new JXDatePicker();
        beginPicker.setFont(new Font("Tahoma", Font.BOLD, 20));
        beginPicker.getMonthView().setFont(new Font("Tahoma", Font.BOLD, 20));
        panel.add(beginPicker, "1,10");

        endLabel = new JLabel();
        endLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(endLabel, "3,8,3,9,l,b");

        endPicker = new JXDatePicker();
        endPicker.setFont(new Font("Tahoma", Font.BOLD, 20));
        endPicker.getMonthView().setFont(new Font("Tahoma", Font.BOLD, 20));
        panel.add(endPicker, "3,10");

        // Focus painting and border painting are off and the box cannot take focus, so it never
        // shows a focus ring.
        detailCheckBox = new JCheckBox();
        detailCheckBox.setFocusPainted(false);
        detailCheckBox.setFocusable(false);
        detailCheckBox.setBorderPaintedFlat(false);
        detailCheckBox.setBorderPainted(false);
        detailCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(detailCheckBox, "1,12");

        rangeReportButton = ButtonFactory.createSmallButton("/icon/x48/execute.png");
        panel.add(rangeReportButton, "3,12");

        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
        // Spans columns 1 to 3 of row 8, centred over both pickers.
        panel.add(titleLabel, "1,8,3,8,c,c");
    }


    public final void applyLocale(Locale locale) {
        // Resets the detail option to ticked every time the locale is applied.
        detailCheckBox.setSelected(true);

        // The defaults come from the current time. With today on day 15 of month M, end becomes
        // day 1 of M at 00:00:00 and begin becomes day 1 of M-1. Day 1 is set before the month is
        // subtracted, so the shift never has to clamp a day such as the 31st.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        endPicker.setDate(calendar.getTime());
        calendar.add(Calendar.MONTH, -1);
        beginPicker.setDate(calendar.getTime());

        zReportMemButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.zReportMem.text", locale));
        zReportButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.zReport.text", locale));
        xReportButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.xReport.text", locale));
        testFiscalButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.testFiscalServer.text", locale));
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
        testSellButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.testSellButton.text", locale));
        rangeReportButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.reportByRangeButton.text", locale));
        beginLabel.setText(LocalizedMessages.get("AdminPanel.kkmPanel.beginLabel.text", locale));
        endLabel.setText(LocalizedMessages.get("AdminPanel.kkmPanel.endLabel.text", locale));
        titleLabel.setText(LocalizedMessages.get("AdminPanel.kkmPanel.titleLabel.text", locale));
        detailCheckBox.setText(LocalizedMessages.get("AdminPanel.kkmPanel.detailCheckBox.text", locale));
    }

    public final JXDatePicker getBeginPicker() {
        return beginPicker;
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final JCheckBox getDetailCheckBox() {
        return detailCheckBox;
    }

    public final JXDatePicker getEndPicker() {
        return endPicker;
    }

    public final LabeledClickButton getRangeReportButton() {
        return rangeReportButton;
    }

    public final LabeledClickButton getTestSellButton() {
        return testSellButton;
    }

    public final LabeledClickButton getXReportButton() {
        return xReportButton;
    }

    public final LabeledClickButton getZReportButton() {
        return zReportButton;
    }

    public final LabeledClickButton getZReportMemButton() {
        return zReportMemButton;
    }

    public final LabeledClickButton getTestFiscalButton() {
        return testFiscalButton;
    }

    public final JPanel getPanel() {
        return panel;
    }
}
