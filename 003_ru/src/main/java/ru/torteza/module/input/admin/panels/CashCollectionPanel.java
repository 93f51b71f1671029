/*
 * Builds a cash collection screen with two tables side by side, banknotes on the left and coins
 * beside them, and a button column on the far right. applyLocale sets every visible text and
 * records the locale, and fillTables later uses that locale for the column headers, so applyLocale
 * must be called before fillTables. Callers attach actions through the button getters and place
 * getPanel() in their own container.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.module.input.admin.CashUnitTableModel;

public class CashCollectionPanel {

    private JPanel panel;
    /**
     * Set only by applyLocale; fillTables reads it for the table headers.
     */
    private Locale locale;
    private JLabel cashLabel;
    private JScrollPane cashScroll;
    private JTable cashTable;
    private JLabel coinLabel;
    private JScrollPane coinScroll;
    private JTable coinTable;
    private LabeledClickButton cashButton;
    private LabeledClickButton coinButton;
    private LabeledClickButton closeButton;

    public CashCollectionPanel() {
        panel = new JPanel();
        // TableLayout sizes, where -1 means fill. Columns are margin, cash table (fill), gap, coin
        // table (fill), gap, 230-px button column and margin, and the two fill columns split the
        // leftover width equally. Rows are margin, two 27-px label/table rows, then alternating
        // 20-px gaps and 54-px button rows, a fill row and a bottom margin, giving indices 0 to
        // 16.
        double[][] size = {
                {10,
                        -1, 10, -1, 10,
                        230,
                        10},
                {10,
                        27, 27,
                        20,
                        54,
                        20,
                        54,
                        20,
                        54,
                        20,
                        54,
                        20,
                        54,
                        20,
                        54,
                        -1,
                        10}};
        panel.setLayout(new TableLayout(size));

        // Spans rows 1 and 2, which give 27 + 27 = 54 px, the height of a small button, so its top
        // lines up with the labels.
        cashButton = ButtonFactory.createSmallButton("/icon/x48/safe.png");
        panel.add(cashButton, "5,1,5,2");

        coinButton = ButtonFactory.createSmallButton("/icon/x48/coins.png");
        panel.add(coinButton, "5,4");

        // Rows 8 to 10 give 54 + 20 + 54 = 128 px for the 126-px-high large button background.
        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        panel.add(closeButton, "5,8,5,10");

        cashLabel = new JLabel();
        cashLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(cashLabel, "1,1");

        cashScroll = new JScrollPane();
        cashTable = new JTable();
        cashTable.setFont(new Font("Tahoma", Font.PLAIN, 18));
        cashTable.setRowHeight(25);
        cashTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        cashTable.getTableHeader().setReorderingAllowed(false);
        cashTable.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 18));
        cashScroll.setViewportView(cashTable);
        // The constraint reads column, row, column, row: column 1 from row 2 down through fill row
        // 15, just under its label.
        panel.add(cashScroll, "1,2,1,15");

        coinLabel = new JLabel();
        coinLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        panel.add(coinLabel, "3,1");

        coinScroll = new JScrollPane();
        coinTable = new JTable();
        coinTable.setFont(new Font("Tahoma", Font.PLAIN, 18));
        coinTable.setRowHeight(25);
        coinTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        coinTable.getTableHeader().setReorderingAllowed(false);
        coinTable.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 18));
        coinScroll.setViewportView(coinTable);
        // Mirrors the cash table in column 3, so both tables get equal width.
        panel.add(coinScroll, "3,2,3,15");
    }

    public final void applyLocale(Locale locale) {
        this.locale = locale;
        cashButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.cashMoneyCollection.text", locale));
        coinButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.coinMoneyCollection.text", locale));
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));

        cashLabel.setText(LocalizedMessages.get("AdminPanel.cashLabel.text", locale));
        coinLabel.setText(LocalizedMessages.get("AdminPanel.coinLabel.text", locale));
    }

    /**
     * Replaces both table models on every call. One CashUnitTableModel is built from the
     * configured currency's banknote denominations and the banknote box keeper, the other from the
     * coin denominations and the coin box keeper, each with the same four localized headers. Both
     * boxes must be non-null, since getKeeper is called on each.
     */
    public final void fillTables(CashBox banknotes, CashBox coins) {
        CashUnitTableModel model =
                new CashUnitTableModel(CashSchemeRegistry.forConfiguredCurrency().getBanknotes(), banknotes.getKeeper(),
                        new String[]{LocalizedMessages.get("AdminPanel.cashPanel.table.nominal", locale),
                                LocalizedMessages.get("AdminPanel.cashPanel.table.count", locale),
                                LocalizedMessages.get("AdminPanel.cashPanel.table.sum", locale),
                                LocalizedMessages.get("AdminPanel.cashPanel.table.total", locale),
                        });
        cashTable.setModel(model);

        model = new CashUnitTableModel(CashSchemeRegistry.forConfiguredCurrency().getCoins(),
                coins.getKeeper(), new String[]{LocalizedMessages.get("AdminPanel.cashPanel.table.nominal", locale),
                LocalizedMessages.get("AdminPanel.cashPanel.table.count", locale),
                LocalizedMessages.get("AdminPanel.cashPanel.table.sum", locale),
                LocalizedMessages.get("AdminPanel.cashPanel.table.total", locale),
        });
        coinTable.setModel(model);
    }

    public final LabeledClickButton getCashButton() {
        return cashButton;
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final LabeledClickButton getCoinButton() {
        return coinButton;
    }

    public final JPanel getPanel() {
        return panel;
    }
}
