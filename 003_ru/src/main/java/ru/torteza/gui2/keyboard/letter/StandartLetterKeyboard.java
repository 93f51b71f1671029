/*
 * Lays out the base keyboard as a staggered three-row letter block above a separate control row.
 * The TableLayout has 51 columns that alternate a 1/26 key width with fill gaps, and each key
 * spans three cells starting at column 4i. Row 1 is shifted two columns right, so key 3 covers
 * "12,0,14,0" in row 0 but "14,2,16,2" in row 1. Backspace sits top-right at columns 48–50. The
 * bottom row is a nested transparent panel whose five scaled columns hold caps, set1, space, set2
 * and set3.
 */
package ru.torteza.gui2.keyboard.letter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;

public class StandartLetterKeyboard extends BaseLetterKeyboard{
	
	/**
	 * A nested panel for the control row, which has its own column widths instead of the letter
	 * grid's.
	 */
	private JPanel bottom;
	
	public StandartLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
		super(factory, setLoader, digitalKeyboard);
		
		double[] cols = new double[51];
		for (int i = 0; i < cols.length; i++) {
			if (i % 2 == 0) {
				cols[i] = 1.0 / 26.0;
			} else {
				cols[i] = TableLayout.FILL;
			}
		}
		double[] rows = new double[] {0.25, TableLayout.FILL, 0.25, TableLayout.FILL, 0.25, TableLayout.FILL, 0.25};
		main.setLayout(new TableLayout(cols, rows));
		
		letters = new ClickButton[3][];
		// Row lengths are 12, 11 and 11, and `refreshSet` reads layout cells with these same
		// indices.
		letters[0] = new ClickButton[12];
		letters[1] = new ClickButton[11];
		letters[2] = new ClickButton[11];
		
		//row 0
		for (int i = 0; i < letters[0].length; i++) {
			ClickButton cb;
			(cb = factory.createKey(0, i)).addActionListener(actionListener);
			letters[0][i] = cb;
			main.add(cb, (i << 2) + ",0," + ((i << 2) + 2) + ",0");
		}
		//row 1
		for (int i = 0; i < letters[1].length; i++) {
			ClickButton cb;
			(cb = factory.createKey(1, i)).addActionListener(actionListener);
			letters[1][i] = cb;
			main.add(cb, ((i << 2) + 2) + ",2," + ((i << 2) + 4) + ",2");
		}
		//row 2
		for (int i = 0; i < letters[2].length; i++) {
			ClickButton cb;
			(cb = factory.createKey(2, i)).addActionListener(actionListener);
			letters[2][i] = cb;
			main.add(cb, (i << 2) + ",4," + ((i << 2) + 2) + ",4");
		}
		main.add(backspace, "48,0,50,0");
		// Enter spans columns 46–50 over rows 2 through 4.
		main.add(enter, "46,2,50,4");
		
		bottom = new JPanel();
		bottom.setOpaque(false);
		bottom.setLayout(new TableLayout(new double[] {
				Scaler.x(126),  
				Scaler.x(126), 
				Scaler.x(439),
				Scaler.x(126),
				Scaler.x(126) },
				new double[] { TableLayout.FILL }));
		
		// Spans all 51 columns of the last row, so the control buttons follow `bottom`'s widths
		// rather than the key grid.
		main.add(bottom, "0,6,50,6");
		
		caps.setForeground(Color.red);
		bottom.add(caps, "0,0");
		bottom.add(set1, "1,0");
		bottom.add(space, "2,0");
		bottom.add(set2, "3,0");
		bottom.add(set3, "4,0");
	}	
}
