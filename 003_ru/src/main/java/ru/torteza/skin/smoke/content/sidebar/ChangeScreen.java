/*
 * Wraps a sidebar block that shows a formatted money sum. The constructor looks up the block's
 * panel and its title and sum labels by name inside the given parent, and setSum later writes the
 * formatted value into the sum label. If the parent is null, every field stays null, and lookup
 * errors are reported rather than thrown.
 */
package ru.torteza.skin.smoke.content.sidebar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.Screen;
import ru.torteza.skin.smoke.utils.TextFormatter;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public final class ChangeScreen implements Screen {
    private Label titleLabel;
    private Label sumLabel;
    private JPanel changePanel;

    /**
     *
     * @param wPanel panel
     */
    public ChangeScreen(Panel wPanel) {
        if (wPanel == null) {
            return;
        }
        try {
            // поиск элементов блока
            changePanel = (JPanel) Widget.findComponentInParent("changePanel", wPanel);
            titleLabel = (Label) Widget.findWidgetInParent("titleLabel", wPanel);
            sumLabel = (Label) Widget.findWidgetInParent("sumLabel", wPanel);
        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    /**
     *
     * @param changeValue value
     */
    public final void setSum(Sum changeValue) {
        JLabel sum;

        // Needs the constructor to have found sumLabel; the null check below guards only the
        // underlying Swing label, which is then filled and made visible.
        sum = (JLabel) sumLabel.getWidget();

        // устанавливаем текст если метка найдена
        if (sum != null) {
            sum.setText(TextFormatter.formatSum(changeValue));
            sum.setVisible(true);
        }
    }

    private void clearTitle() {
        WidgetLocalizer.getLocalizedText(titleLabel);
    }

    /**
     *
     * @return panel
     */
    @Override
    public final JPanel getPanel() {
        return changePanel;
    }
}
