/*
 * Builds a screen of five small buttons, a numeric spinner and a large close button, and exposes
 * them so the caller can attach actions. The three report buttons share one pictogram, so only the
 * titles set by applyLocale tell them apart; the spinner gets no text there. getSpinnerValue reads
 * the spinner's current count.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class KkmPanel {

    private JPanel panel;
    private LabeledClickButton closeButton;
    private LabeledClickButton testSellButton;
    private LabeledClickButton xReportButton;
    private LabeledClickButton zReportButton;
    private LabeledClickButton zReportCopyButton;
    private LabeledClickButton testFiscalButton;
    private JSpinner spinner;

    public KkmPanel() {
        panel = new JPanel();

        // Columns give 230-px cells at indices 1, 3, 5 and 7, with 20-px gaps and a fill column
        // before index 7 so that column sits at the right edge. Rows alternate 54-px button rows
        // and 20-px gaps, except indices 7 and 8, which are two 27-px rows, and there is no bottom
        // margin after the final fill row.
        double[][] size = {{10, 230, 20, 230, 20, 230, -1, 230, 10},
                {10, 54, 20, 54, 20, 54, 20, 27, 27, 20, 54, 20, 54, 20, 54, 20, 54, -1}};

        panel.setLayout(new TableLayout(size));

        zReportButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        panel.add(zReportButton, "1,1");

        xReportButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        panel.add(xReportButton, "1,3");

        zReportCopyButton = ButtonFactory.createSmallButton("/icon/x48/barchart.png");
        panel.add(zReportCopyButton, "3,1");

        testSellButton = ButtonFactory.createSmallButton("/icon/x48/test-purchase.png");
        panel.add(testSellButton, "3,3");

        testFiscalButton = ButtonFactory.createSmallButton("/icon/x48/test-fiscal-client.png");
        panel.add(testFiscalButton, "1,5");

        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        // Rows 7 to 10 give 27 + 27 + 20 + 54 = 128 px, matching the large button.
        panel.add(closeButton, "7,7,7,10");

        // The value starts at 1 and steps by 1 between 1 and 20; it is placed in column 5 of the
        // first button row.
        spinner = new TouchSpinner(new SpinnerNumberModel(1, 1, 20, 1));
        panel.add(spinner, "5,1");
    }


    public final void applyLocale(Locale locale) {
        zReportCopyButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.zReportCopy.text", locale));
        zReportButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.zReport.text", locale));
        xReportButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.xReport.text", locale));
        testFiscalButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.testFiscalServer.text", locale));
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
        testSellButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.kkmPanel.testSellButton.text", locale));
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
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

    public final LabeledClickButton getZReportCopyButton() {
        return zReportCopyButton;
    }

    public final LabeledClickButton getTestFiscalButton() {
        return testFiscalButton;
    }

    public final JPanel getPanel() {
        return panel;
    }

    /**
     * The model was created with int arguments, so its values are Integer and this cast and
     * unboxing succeed.
     */
    public final int getSpinnerValue() {
        return (Integer) spinner.getValue();
    }
}
