/*
 * Turns a selector field into a row of check boxes that act as a two-way choice, while a combo box
 * built from the same items holds the real selection. The constructor labels each check box from
 * the matching item. For the first two boxes it adds listeners that clear the other box, set the
 * combo index to 0 or 1 and record whether the clicked box ended up checked. putData later reads
 * the combo's selected item and copies its value and attached data into the shared map, and
 * isValid reports the recorded checked state.
 */
package ru.torteza.skin.smoke.gui.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;

public class CheckBoxSelectorInput implements InputComponent {

    private final SelectorField       selectorField;
    private final JComboBox<ComboBoxItem> comboBox;
    private InputComponentListener listener;
    /**
     * Set only by the listeners of the first two check boxes: true while the box just clicked is
     * checked, so unchecking it makes the input invalid again.
     */
    private boolean valid;

    public CheckBoxSelectorInput(List<JCheckBox> components, SelectorField field,
                                 InputComponentListener listener) {
        this.selectorField = field;
        this.listener      = listener;
        valid              = false;

        for (JCheckBox component : components) {
            // Pressing any check box records user activity and asks the listener to make this
            // input the selected one.
            component.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    UserAction.getInstance().update();
                    getFocus();
                }
            });
            // Every check box, including any beyond the first two, reports a change to the
            // listener; the listener field is read when the event fires, not when it is
            // registered.
            component.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CheckBoxSelectorInput.this.listener.onChange();
                }
            });
        }

        // Item i is paired with check box i, so the list must have at least as many entries as the
        // field has items; a null entry leaves that item without a box, but the item still goes
        // into the combo.
        ComboBoxItem[] items = new ComboBoxItem[field.getItems().size()];

        for (int i = 0; i != items.length; i++) {
            SelectorItem si = field.getItems().get(i);
            String text = si.getTitle();

            // The item title serves as both title and display text, and the selector item itself
            // is kept so that putData can reach its data.
            ComboBoxItem cbi = new ComboBoxItem(si.getValue(), si.getTitle(), text, si);
            items[i] = cbi;

            if (components.get(i) != null) {
                JCheckBox jcb = components.get(i);
                jcb.setText(si.getTitle());
                jcb.setFocusPainted(false);
                jcb.setBorderPainted(false);
                jcb.setSelected(false);
            }
        }

        comboBox = new JComboBox<ComboBoxItem>();
        // A model built from a non-empty array starts with its first entry selected, so putData
        // writes item 0 even before any box is clicked.
        comboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(items));

        // Only the first two boxes are linked; with fewer than two boxes, or a null in either
        // slot, no click changes the combo selection or validity.
        if (components.size() > 1) {
            JCheckBox jcb1 = components.get(0);
            JCheckBox jcb2 = components.get(1);
            if (jcb1 != null && jcb2 != null) {
                jcb1.addActionListener(new FirstOptionListener(jcb1, jcb2));
                jcb2.addActionListener(new SecondOptionListener(jcb1, jcb2));
            }
        }
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    @Override
    public void putData(Map<String, Object> data) {
        // Nothing is written when the combo has no selection or when the chosen entry carries no
        // selector item.
        Object obj = comboBox.getSelectedItem();
        if (obj == null) {
            return;
        }

        ComboBoxItem cbi        = (ComboBoxItem) obj;
        SelectorItem selectItem = cbi.getItem();
        if (selectItem == null) {
            return;
        }
        // The field id is the map key, the selected value fills both value slots, and the item
        // title is the shown text.
        InputElement element = new InputElement(selectorField.getId(),
                                                selectorField.getTitle(),
                                                null,
                                                cbi.getValue(),
                                                cbi.getValue(),
                                                cbi.getTitle(),
                                                0);
        element.setFlags(selectorField.getFlags());
        data.put(selectorField.getId(), element);

        // Extra entries follow the main element: each element under its own key, nested data under
        // its id and the sum under "#sum"; an element whose key equals the field id replaces the
        // element written above.
        if (selectItem.getData() != null) {
            Data itemData = selectItem.getData();

            if (itemData.getElements() != null) {
                for (InputElement el : itemData.getElements()) {
                    data.put(el.getKey(), el);
                }
            }

            if (itemData.getNestedData() != null) {
                data.put(itemData.getNestedData().getId(), itemData.getNestedData().getData());
            }
            if (itemData.getSum() != null) {
                data.put("#sum", itemData.getSum());
            }
        }

        // Custom data is merged last, so its keys override anything written earlier in this call.
        if (selectItem.getCustomData() != null) {
            data.putAll((selectItem.getCustomData()));
        }
    }

    @Override
    public void update(Map<String, Object> data) {
    }

    @Override
    public void getFocus() {
        this.listener.onSelect(this, null, null);
    }

    @Override
    public void onLostFocus() {
    }

    @Override
    public void setWarning(boolean flag) {
    }

    @Override
    public String getHelp() {
        return this.selectorField.getHelp();
    }

    @Override
    public JComponent getComponent() {
        return this.comboBox;
    }

    class FirstOptionListener implements java.awt.event.ActionListener {

        /**
         * Устанавливает значения
         */
        public FirstOptionListener(JCheckBox jcb1, JCheckBox jcb2) {
            firstBox  = jcb1;
            secondBox = jcb2;
        }

        /**
         * Запоминает состояние первого флажка, снимает второй и выбирает первый пункт списка
         */
        public void actionPerformed(java.awt.event.ActionEvent event) {
            // Example: clicking the first box while it is checked unchecks it, giving valid false,
            // while index 0 stays selected.
            valid = firstBox.isSelected();
            secondBox.setSelected(false);
            if (comboBox != null) {
                comboBox.setSelectedIndex(0);
            }
        }

        protected JCheckBox firstBox;
        protected JCheckBox secondBox;

    }

    final class SecondOptionListener extends FirstOptionListener {

        /**
         * Устанавливает значения
         */
        public SecondOptionListener(JCheckBox jcb1, JCheckBox jcb2) {
            super(jcb1, jcb2);
        }

        /**
         * Запоминает состояние второго флажка, снимает первый и выбирает второй пункт списка
         */
        public final void actionPerformed(java.awt.event.ActionEvent event) {
            valid = secondBox.isSelected();
            firstBox.setSelected(false);
            if (comboBox != null) {
                comboBox.setSelectedIndex(1);
            }
        }
    }
}
