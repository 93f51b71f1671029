/*
 * Grid selector for services built on a widget panel of IconLabelButtons: setItems maps the item
 * list onto the buttons in panel order, loading icons and text, storing each item in the button's
 * "item" client property and mirroring selection to a paired content panel widget. Clicking a
 * button makes ItemSelectListener pass its item to the selector listener, while the
 * ButtonMouseListener attached in the constructor highlights the pressed button through
 * selectButton. Exceptions during setup are reported to ProblemNotifier instead of being thrown.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public class ServiceSelectorPanel extends SelectorController{

    private LinkedList<ComboBoxItem> itemList;

    /**
     * These 4 by 4 defaults remain if reading the cell counts from the panel fails.
     */
    private int columnCount = 4;
    private int rowCount = 4;

    public ServiceSelectorPanel(SelectorListener listener, Panel selectorWidgetPanel) {
        super(listener, selectorWidgetPanel);
        try {
            selectorWidgetPanel.updateLayout();

            columnCount = selectorWidgetPanel.getCellColumnCount();
            rowCount = selectorWidgetPanel.getCellRowCount();
            // Created here, before any setItems call installs it on the shown buttons.
            itemListener = new ItemSelectListener();

            {
                ServiceSelectorPanel panel = ServiceSelectorPanel.this;
                // Mouse listeners are added once here; setItems adds none.
                Component[] arr$ = ServiceSelectorPanel.this.widgetPanel.getComponents();
                for (Component component : arr$) {
                    if (component instanceof IconLabelButton) {
                        IconLabelButton button = (IconLabelButton) component;
                        button.addMouseListener(new ButtonMouseListener(panel, button));
                    }
                }
            }
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }

    }
    
    @Override
    public final int getColumnCount() {
        return columnCount;
    }

    @Override
    public final int getRowCount() {
        return rowCount;
    }

    @Override
    public final void setItems(ComboBoxItem[] nItems, InputElement nselectedIE) {
        try {
                super.setItems(nItems, nselectedIE);

            // The panel is hidden while buttons are rebuilt and shown again at the end; an empty
            // item list or an exception leaves it hidden.
            widgetPanel.setVisible(false);
            itemList = new LinkedList<>(Arrays.asList(items));

            if (itemList.isEmpty()) {
                return;
            }

            // Index of the item reported selected so far, -1 until one is found; it is handed to
            // isSelected for each item.
            int selectedIndex = -1;

            if (widgetPanel.getComponents() != null && widgetPanel.getComponents().length > 0) {

                // i counts items consumed, not buttons: non-button components and buttons hidden
                // for lack of items do not advance it. With 3 items and 5 buttons, buttons 0 to 2
                // show items and buttons 3 and 4 are disabled and hidden.
                int i = 0;
                boolean headerServiceIsSet = false;

                for (Component hotItem : widgetPanel.getComponents()) {
                    if (!(hotItem instanceof IconLabelButton)) {
                        continue;
                    }
                    // The content panel child at position i + 1, when it exists, is paired with
                    // this button so its selected state can be mirrored.
                    Widget buttonWidget = contentPanel.getChildCount() > i + 1
                            ? contentPanel.getChild(i + 1) : null;
                    IconLabelButton button = (IconLabelButton) hotItem;
                    // Reset to enabled and visible first, so a button hidden by an earlier,
                    // shorter list comes back.
                    button.setEnabled(true);
                    button.setVisible(true);
                    SkinUiUtils.removeMouseListenerByClass(button, "widget.Button");

                    if (itemList.size() <= i) {
                        button.setEnabled(false);
                        button.setVisible(false);
                        continue;
                    }
                    ComboBoxItem item = itemList.get(i);

                    // A null item consumes its index and leaves the button with whatever it showed
                    // before.
                    if (item == null) {
                        i++;
                        continue;
                    }
                    boolean updated = false;
                    {
                        Object clientProperty = button.getClientProperty("item");
                        button.setMultiClickThreshhold(1000);
                        ComboBoxItem selectorItem;

                        // icons and text are only reloaded when the button shows a different item
                        if (!(clientProperty instanceof ComboBoxItem)) {
                            updated = true;
                        } else {
                            selectorItem = (ComboBoxItem) clientProperty;
                            if (!selectorItem.getItem().equals(item.getItem())) {
                                updated = true;
                            }
                        }
                        if (updated) {
                            // Pressed and selected icons are cleared first and only set when the
                            // base icon loads; the pressed file name swaps ".png" for
                            // "_press.png", so "pay.png" becomes "pay_press.png".
                            ImageIcon icon = XmlguiImageStore.getInstance().getIcon("/icon/service/" + item.getItem().getImage());
                            button.setIcon(icon);
                            SkinUiUtils.setWrappedButtonText((JButton) button, item.getSelectorTitle());

                            button.setPressedIcon(null);
                            button.setSelectedIcon(null);
                            if (icon != null) {
                                ImageIcon icon1 = XmlguiImageStore.getInstance().getIcon("/icon/service/" + item.getItem().getImage().replace(".png", "_press.png"));
                                button.setPressedIcon(icon1);
                                button.setSelectedIcon(icon1);
                            }
                        }
                        // Enabled state and stored item are refreshed on every call, even when the
                        // icons are kept.
                        button.setEnabled(item.getItem().isEnable());
                        button.putClientProperty("item", item);

                        SkinUiUtils.replaceActionListener(button, itemListener);

                        if (!headerServiceIsSet && item.getItem().getImage() != null
                                && !item.getItem().getImage().isEmpty()) {
                            headerServiceIsSet = true;
                        }

                        boolean isSelected = false;

                        // Items judged selected have both the button and its paired widget marked
                        // selected; all others are cleared.
                        if (isSelected(item.getValue(), selectedIndex)) {
                            selectedIndex = i;
                            isSelected = true;
                        }

                        if (buttonWidget instanceof Button) {
                            Button pageButton = (Button) buttonWidget;
                            pageButton.setSelected(isSelected);
                        }
                        button.setSelected(isSelected);
                    }
                    i++;
                }
            }
            widgetPanel.setVisible(true);
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }

    private JPanel getContainer() {
        return widgetPanel;
    }

    /**
     * Marks only nButton as selected among the IconLabelButtons, using the same i + 1 pairing as
     * setItems; a button without a paired widget keeps its state, and the paired widget must be a
     * Button or the cast throws.
     */
    void selectButton(IconLabelButton nButton) {
        if (nButton == null) {
            return;
        }

        int i = 0;
        for (Component hotItem : widgetPanel.getComponents()) {
            if (hotItem instanceof IconLabelButton) {
                Widget buttonWidget = contentPanel.getChildCount() > i + 1
                        ? contentPanel.getChild(i + 1) : null;

                if (buttonWidget != null) {
                    IconLabelButton button = (IconLabelButton) hotItem;
                    boolean isEqual = nButton.equals(hotItem);

                    ((Button) buttonWidget).setSelected(isEqual);
                    button.setSelected(isEqual);
                    button.repaint();
                }
                i++;
            }
        }
    }

    private void attachMouseListeners() {
        for (Component hotItem : widgetPanel.getComponents()) {
            if (hotItem instanceof IconLabelButton) {
                final IconLabelButton fButton = (IconLabelButton) hotItem;
                fButton.addMouseListener(new ButtonMouseListener(ServiceSelectorPanel.this, fButton));
            }
        }
    }

    /**
     * Returns the whole button panel rather than a single button.
     */
    @Override
    public final Component getSelectedComponent() {
        return widgetPanel;
    }

    /**
     * Reads the ComboBoxItem stored on the clicked button by setItems and passes it, with the
     * button, to the selector listener; events from other sources or from buttons without an item
     * are ignored.
     */
    final class ItemSelectListener implements ActionListener {

        private ServiceSelectorPanel owner;

        private ItemSelectListener() {
            owner = ServiceSelectorPanel.this;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            if (e != null && e.getSource() != null && e.getSource() instanceof JButton) {
                JButton button = (JButton) e.getSource();

                if (button.getClientProperty("item") != null
                        && button.getClientProperty("item") instanceof ComboBoxItem) {
                    ComboBoxItem comboItem = (ComboBoxItem) button.getClientProperty("item");
                    owner.selectorListener.onSelect(comboItem, button);
                }
            }

        }
    }

}
