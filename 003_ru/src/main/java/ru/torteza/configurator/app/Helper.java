/*
 * Turns the values entered on the printer settings panels into option objects for the printer
 * drivers. A text field counts only when its whole text is decimal digits. A combo box supplies
 * the object attached to its selected ComboBoxItem, cast to the type the option expects.
 */
package ru.torteza.configurator.app;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.FiscalPrinterPanel;
import ru.torteza.configurator.panels.print.PosPrinterPanel;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.pos.PrintOptions;

public class Helper {

    /**
     * Scroll and width are set to null unless they are all digits, so "12a" or "" both give null.
     * Passwords are set only when non-empty; otherwise KkmOptions keeps its own defaults. A digit
     * string too large for an int, such as "99999999999", passes the regex but makes parseInt
     * throw NumberFormatException.
     */
    public static KkmOptions extractOption(FiscalPrinterPanel panel) {
        KkmOptions opt = new KkmOptions();

        ComboBoxItem cbi = (ComboBoxItem) panel.getPresenterComboBox().getSelectedItem();
        // The presenter combo must hold a ComboBoxItem whose object is an Integer.
        opt.setPresenterMode((Integer) cbi.getObject());

        String scroll = panel.getScrollTextField().getText();
        if (scroll != null && scroll.matches("^\\d+$")) {
            opt.setScroll(Integer.valueOf(Integer.parseInt(scroll)));
        } else {
            opt.setScroll((Integer) null);
        }

        String width = panel.getPrintWidthTextField().getText();
        if (width != null && width.matches("^\\d+$")) {
            opt.setWidth(Integer.valueOf(Integer.parseInt(width)));
        } else {
            opt.setWidth(null);
        }

        if (!panel.getAdminPasswordTextField().getText().isEmpty()) {
            opt.setAdminPassword(panel.getAdminPasswordTextField().getText());
        }
        if (!panel.getOperPasswordTextField().getText().isEmpty()) {
            opt.setOperatorPassword(panel.getOperPasswordTextField().getText());
        }

        return opt;
    }

    /**
     * Unlike extractOption, a field that is not all digits leaves its option untouched instead of
     * setting null. Each field's getText() is matched directly, with no null check. The same
     * int-overflow case applies to long digit strings.
     */
    public static PrintOptions extractPosPrinterOptions(PosPrinterPanel panel) {
        PrintOptions options = new PrintOptions();

        if (panel.getLeftMarginField().getText().matches("^\\d+$")) {
            options.setLeftMargin(Integer.parseInt(panel.getLeftMarginField().getText()));
        }

        if (panel.getPrintWidthTextField().getText().matches("^\\d+$")) {
            options.setWidth(Integer.parseInt(panel.getPrintWidthTextField().getText()));
        }

        if (panel.getScrollTextField().getText().matches("^\\d+$")) {
            options.setScroll(Integer.parseInt(panel.getScrollTextField().getText()));
        }

        if (panel.getDispenseTextField().getText().matches("^\\d+$")) {
            options.setDispense(Integer.valueOf(Integer.parseInt(panel.getDispenseTextField().getText())));
        }
        
        // The span and font-size combos must carry Integer objects and the encoding combo a
        // String; any other type fails with ClassCastException.
        options.setSpan((Integer) ((ComboBoxItem) panel.getLineSpanComboBox().getSelectedItem()).getObject());
        options.setFontSize((Integer) ((ComboBoxItem) panel.getFontSizeComboBox().getSelectedItem()).getObject());
        options.setEncoding((String) ((ComboBoxItem) panel.getEncodingComboBox().getSelectedItem()).getObject());
        return options;
    }
}
