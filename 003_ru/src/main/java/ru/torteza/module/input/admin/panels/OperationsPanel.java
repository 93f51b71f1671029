/*
 * Builds a screen with a scrollable, single-selection operations table beside a large close
 * button, and exposes both, plus the outer panel, to the caller. No table model is set here, so
 * the caller fills the table through getOperationsTable, and updateTexts supplies the close
 * button's localized title.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class OperationsPanel {

    private JPanel mainPanel = new JPanel();
    private LabeledClickButton closeButton;
    private JTable operationsTable;

    public OperationsPanel() {
        // Column 1 is FILL, so the table takes all the width left after the 230-pixel button
        // column 3. The constraint "3,7,3,9" spans column 3 across rows 7 to 9, which is 54 + 20 +
        // 54 = 128 pixels tall.
        mainPanel.setLayout(new TableLayout(
                new double[] {10, TableLayout.FILL, 10, 230, 10},
                new double[] {10, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10}));


        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        mainPanel.add(closeButton,"3,7,3,9");

        JScrollPane operationsTableScrollPane = new JScrollPane();
        // The vertical bar is always shown, so the layout does not shift when the rows outgrow the
        // view.
        operationsTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);


        operationsTable = new JTable();
        operationsTable.setFont(new Font("Tahoma", Font.PLAIN, 15));
        operationsTable.setRowHeight(40);
        operationsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        operationsTable.getTableHeader().setResizingAllowed(false);
        operationsTable.getTableHeader().setReorderingAllowed(false);
        operationsTable.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 15));
        operationsTableScrollPane.setViewportView(operationsTable);

        mainPanel.add(operationsTableScrollPane, "1,1,1,14");

    }

    public final void updateTexts(Locale locale) {
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final JTable getOperationsTable() {
        return operationsTable;
    }

    public final JPanel getMainPanel() {
        return mainPanel;
    }

}
