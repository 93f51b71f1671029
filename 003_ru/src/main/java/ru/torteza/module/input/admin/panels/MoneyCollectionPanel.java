/*
 * Builds a screen with a large table on the left and reload, print and close buttons in a
 * right-hand column. The table is created without a model: callers fill it through getTable() and
 * wire the buttons through their getters. applyLocale sets only the three button titles.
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

public class MoneyCollectionPanel {

    private JPanel panel;
    private LabeledClickButton closeButton;
    private JPanel emptyPanel;
    private JTable table;
    private LabeledClickButton printButton;
    private LabeledClickButton reloadButton;
    private JScrollPane scrollPane;

    public MoneyCollectionPanel() {
        panel = new JPanel();
        // Columns are margin, a fill column for the table, a gap, a 230-px button column and
        // margin. Rows are margin, seven 54-px rows at odd indices 1 to 13 with 20-px gaps, a fill
        // row at 14 and a bottom margin.
        double[][] size = {
                {10,
                        -1, 10,
                        230, 10},
                {10,
                        54, 20,
                        54, 20,
                        54, 20,
                        54, 20,
                        54, 20,
                        54, 20,
                        54, -1,
                        10}};
        panel.setLayout(new TableLayout(size));

        reloadButton = ButtonFactory.createSmallButton("/icon/x48/reload.png");
        panel.add(reloadButton, "3,1");

        printButton = ButtonFactory.createSmallButton("/icon/x48/printer1.png");
        panel.add(printButton, "3,3");
        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        // Rows 7 to 9 give 54 + 20 + 54 = 128 px for the large button.
        panel.add(closeButton, "3,7,3,9");

        scrollPane = new JScrollPane();
        // Keeps the scrollbar visible even when all rows fit, so the table's width does not change
        // as rows are added.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        table = new JTable();
        table.setFont(new Font("Tahoma", Font.PLAIN, 15));
        table.setRowHeight(40);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The user cannot resize or reorder columns; rows are 40 px high and only one can be
        // selected at a time.
        table.getTableHeader().setResizingAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 15));
        scrollPane.setViewportView(table);

        panel.add(scrollPane, "1,1,1,14");
    }

    public final void applyLocale(Locale locale) {
        printButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.collectionPanel.printMoneyCollection.text", locale));
        reloadButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.collectionPanel.requestMoneyCollections.text", locale));
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final JTable getTable() {
        return table;
    }

    public final LabeledClickButton getPrintButton() {
        return printButton;
    }

    public final LabeledClickButton getReloadButton() {
        return reloadButton;
    }

    public final JPanel getPanel() {
        return panel;
    }
}
