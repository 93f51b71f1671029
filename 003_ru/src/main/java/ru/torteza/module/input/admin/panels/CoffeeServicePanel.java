/*
 * Lays out a service screen of three small buttons and a large close button on a TableLayout grid,
 * and exposes the buttons through getters so the caller can wire their actions. applyLocale sets
 * all four titles and can be re-run to switch language.
 */
package ru.torteza.module.input.admin.panels;

import i18n.LocalizedMessages;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import javax.swing.JPanel;

public class CoffeeServicePanel {

    private JPanel panel;
    private LabeledClickButton closeButton;
    private LabeledClickButton printerButton;
    private LabeledClickButton updateButton;
    private LabeledClickButton coffeeButton;


    public CoffeeServicePanel() {
        panel = new JPanel();
        // Columns are margin, three 230-px button columns with 20-px gaps, a fill column that
        // pushes the last 230-px column to the right edge, and margin. Rows are margin, eight
        // 54-px button rows at odd indices 1 to 15 separated by 20-px gaps, fill and margin.
        double[][] size = {{10, 230, 20, 230, 20, 230, -1, 230, 10},
                {10, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, 20, 54, -1, 10}};

        panel.setLayout(new TableLayout(size));

        printerButton = ButtonFactory.createSmallButton("/icon/x48/printer1.png");
        panel.add(printerButton, "1,1");

        updateButton = ButtonFactory.createSmallButton("/icon/x48/coffee-update.png");
        panel.add(updateButton, "3,1");

        coffeeButton = ButtonFactory.createSmallButton("/icon/x48/coffee.png");
        panel.add(coffeeButton, "1,3");

        closeButton = ButtonFactory.createLargeButton("/icon/x48/window-close.png");
        // Rows 7 to 9 give 54 + 20 + 54 = 128 px for the large button.
        panel.add(closeButton, "7,7,7,9");
    }

    public final void applyLocale(Locale locale) {
        closeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.action.close", locale));
        printerButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.coffeeFullness.text", locale));
        updateButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.updateFullness.text", locale));
        coffeeButton.getTitleLabel().setText(LocalizedMessages.get("AdminPanel.makeCoffeeDrink.text", locale));
    }

    public final LabeledClickButton getCloseButton() {
        return closeButton;
    }

    public final LabeledClickButton getPrinterButton() {
        return printerButton;
    }

    public final LabeledClickButton getUpdateButton() {
        return updateButton;
    }

    public final LabeledClickButton getCoffeeButton() {
        return coffeeButton;
    }

    public final JPanel getPanel() {
        return panel;
    }
}
