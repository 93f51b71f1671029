/*
 * Builds a selector input from the check boxes found under a panel. It collects them in tree order
 * and hands the list, with the field and listener, to CheckBoxSelectorInput.
 */
package ru.torteza.skin.smoke.content.header;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.CheckBox;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.skin.smoke.gui.input.CheckBoxSelectorInput;

/**
 * Поле выбора флажками: флажки панели по порядку, по одному на пункт выбора.
 */
public class CheckBoxInput extends AbstractInput {

	private final CheckBoxSelectorInput component;

	public CheckBoxInput(Panel panel, SelectorField field, Object value, InputComponentListener listener) {
		super(panel);
		final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		collectCheckBoxes(panel, boxes);
		component = new CheckBoxSelectorInput(boxes, field, listener);
	}

	/**
	 * Walks the tree depth-first, parent before children. For a panel whose children are box A and
	 * then a sub-panel holding B and C, the list becomes A, B, C, so box order follows the widget
	 * tree.
	 */
	private static void collectCheckBoxes(Widget widget, List<JCheckBox> boxes) {
		if (widget instanceof CheckBox) {
			boxes.add((JCheckBox) widget.getWidget());
		}
		for (int i = 0; i < widget.getChildCount(); i++) {
			collectCheckBoxes(widget.getChild(i), boxes);
		}
	}

	@Override
	public InputComponent getInputComponent() {
		return component;
	}
}
