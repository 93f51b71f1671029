/*
 * Base controller for selector widgets: it holds the content panel, the item array and the earlier
 * selected element, and turns item button clicks into selection callbacks. ItemClickListener reads
 * the ComboBoxItem stored under the client property "item" of the clicked JButton and passes it,
 * with the button, to the SelectorListener. Subclasses supply the grid or override the count and
 * component methods; here both counts fall back to 0 while no grid panel is set.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.input.model.InputElement;

public class SelectorController extends Controller {

    protected Panel contentPanel;

    protected Panel gridPanel;

    protected JPanel widgetPanel;

    protected SelectorListener selectorListener;

    protected ActionListener itemListener;

    protected ComboBoxItem[] items;

    private InputElement selectedElement;

    /**
     * Errors during construction, such as a content widget that is not a JPanel, are reported and
     * leave the fields after the failing step unset instead of failing construction.
     */
    public SelectorController(SelectorListener listener, Panel contentPanel) {
        try {
            this.selectorListener = listener;
            this.itemListener = new ItemClickListener();
            this.contentPanel = contentPanel;
            this.widgetPanel = (JPanel) contentPanel.getWidget();
            this.widgetPanel.setName("ru.torteza.skin.smoke.content.universal.selector.Selector");

        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }

    /**
     * Only stores the items and the element to preselect; no widget is changed here.
     */
    protected void setItems(ComboBoxItem[] items, InputElement selectedElement) {
        this.items = items;
        this.selectedElement = selectedElement;
    }

    /**
     * True only while nothing is selected yet and obj equals the stored element's value; with
     * matching values, selectedIndex -1 gives true and selectedIndex 0 gives false.
     */
    public final boolean isSelected(Object obj, int selectedIndex) {
        return (this.selectedElement != null)
                && (this.selectedElement.getValue() != null)
                && (this.selectedElement.getValue().equals(obj)) && (selectedIndex < 0);
    }

    public int getColumnCount() {
        if (this.gridPanel != null) {
            return this.gridPanel.getCellColumnCount();
        }
        return 0;
    }


    public int getRowCount() {
        if (this.gridPanel != null) {
            return this.gridPanel.getCellRowCount();
        }
        return 0;
    }


    public Component getSelectedComponent() {
        return null;
    }


    public void setContentVisible(boolean value) {
        this.contentPanel.getWidget().setVisible(value);
    }


    /**
     * Each item button must carry its ComboBoxItem under the "item" client property; a click from
     * any other source fails the casts.
     */
    public final class ItemClickListener implements ActionListener {
        private SelectorController owner;

        protected ItemClickListener() {
            this.owner = SelectorController.this;
        }


        @Override
        public final void actionPerformed(ActionEvent e) {
            JButton button = (JButton) e.getSource();
            ComboBoxItem cbi = (ComboBoxItem) button.getClientProperty("item");
            this.owner.selectorListener.onSelect(cbi, button);
        }
    }
}
