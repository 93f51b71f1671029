package ru.torteza.gui.components.button;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * ClickButton c текстом и иконкой, которые располагаются или на кнопке или на
 * labelпанели. При этом у нас может быть два шрифта: один - когда иконка не
 * прицеплена к кнопке, второй - когда иконка есть.
 */
public class IconifiedLabeledClickButton extends ClickButton {

	private JLabel icoPanel;
	private JLabel textlabel;

	private boolean onButton;
	private String pos = "c,c";
	private Font noLogoFont;
	private Font wLogoFont;

	// используются для задания пользовательских отступов
	private double marginH; // верхний + нижний отступы + отступ между иконкой и текстом
	private double marginW; // левый + правый отступы

	public IconifiedLabeledClickButton() {
		this(0, 0, 0, 0, "c,c");
	}

	/**
	 * onButton is assigned after construction, so text set during construction does not go onto
	 * the button.
	 */
	public IconifiedLabeledClickButton(boolean flag) {
		this(0, 0, 0, 0, "c,c");
		onButton = flag;
	}

	public IconifiedLabeledClickButton(double top, double bottom) {
		this(top, bottom, 0, 0, "c,c");
	}

	public IconifiedLabeledClickButton(double top, double bottom, double left, double right) {
		this(top, bottom, left, right, "c,c");
	}

	/**
	 * Columns are left, fill and right. Rows are top, fill, fill, a 5-pixel gap, fill and bottom.
	 * The icon spans rows 1 to 2.
	 */
	public IconifiedLabeledClickButton(double top, double bottom, double left, double right,
			String subPosition) {
		super();

		pos = subPosition;

		// Example: top 10 and bottom 10 give marginH = 25.
		marginH = top + bottom + 5; // 5 - отступ между иконкой и текстом
		marginW = left + right;

		icoPanel = new JLabel();
		textlabel = new JLabel();
		setLayout(new TableLayout(new double[] { left, TableLayout.FILL, right },
				new double[] { top, TableLayout.FILL, TableLayout.FILL,
						5, TableLayout.FILL, bottom }));
		add(icoPanel, "1,1,1,2," + pos);
		add(textlabel, "1,4,1,1," + pos);
	}

	public boolean isOnButton() {
		return onButton;
	}

	public void setOnButton(boolean flag) {
		onButton = flag;
	}

	public JLabel getTextLabel() {
		return textlabel;
	}

	/**
	 * Этот метод возвращает ширину текущей кнопки без левого и правого
	 * отступов (margin) рядом с границами.
	 * 
	 * @return Возвращает ширину кнопки в пикселях без боковых отступов.
	 */
	public int getWidthWOMargins() {
		return this.getSize().width - (int) marginW;
	}

	/**
	 * The text label is re-added with new constraints and the font is switched. A null icon gives
	 * the text rows 1 to 4 and the no-logo font.
	 */
	public void setLogo(Icon ico) {
		Icon _ico = null;
		if (ico == null) {
			remove(textlabel);
			setFont(noLogoFont);
			add(textlabel, "1,1,1,4," + pos);
		} else {
			remove(textlabel);
			setFont(wLogoFont);
			add(textlabel, "1,4,1,1," + pos);
            // Scaling uses the current preferred size, so the button should be sized before
            // calling this. A non-ImageIcon scales to null, so no icon is shown and isLogoSetted
            // returns false.
            _ico = scaleIconToIcoPaneSize(ico);
		}
		icoPanel.setIcon(_ico);
	}

	public boolean isLogoSetted() {

		if (icoPanel.getIcon() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void setText(String text) {
		if (onButton) {
			super.setText(text);
		}
		// This method runs from the superclass constructor before textlabel is assigned.
		if (textlabel != null) {
			textlabel.setText(text);
		}
		// The symbol always follows the latest text.
		setSymbol(text);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		textlabel.setEnabled(b);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (textlabel != null) {
			textlabel.setFont(font);
		}
	}

	public void setNoLogoFont(Font font) {
		noLogoFont = font;
	}

	public void setWLogoFont(Font font) {
		wLogoFont = font;
	}

	/**
	 * Сейчас метод масштабирует только ImageIcon, для остальных иконок
	 * возвращает null.
	 */
    private Icon scaleIconToIcoPaneSize(Icon ico) {
	    int w         = 0;
	    int h         = 0;
	    Image image   = null;
	    Icon _ico     = null;
	    
        if (ico instanceof ImageIcon) {

            image = ((ImageIcon) ico).getImage();

            // Example: preferred 105x90, marginH 25, marginW 10 and a 100x50 icon. Then h = 52 and
            // w = 104; w is over the limit of 80, so w = 80 and h = 40.
            h = (int) ((getPreferredSize().height - marginH) * 0.66);

            w = (int) ((float) h / ico.getIconHeight() * ico.getIconWidth());
            if (w > (int) (getPreferredSize().width - marginW)) {
                w = (int) (getPreferredSize().width - marginW);
                h = (int) ((float) w / ico.getIconWidth() * ico.getIconHeight());
            }
            _ico = new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING));
        }
	    return _ico;
	}

}
