/*
 * Lays out the base keyboard as a 4×9 grid of letter keys in a TableLayout. The layout has 17
 * columns that alternate a 1/9 key width with fill gaps, and rows that alternate 0.2 key heights
 * with fill gaps. Each key (i, j) sits at the even cell (2j, 2i), so key (1,3) lands in "6,2". Row
 * 8 holds caps in column 0, space across columns 2–10 and the set buttons in columns 12, 14 and
 * 16.
 */
package ru.torteza.gui2.keyboard.letter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;

public class CompactLetterKeyboard extends BaseLetterKeyboard {
    
	public CompactLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
		super(factory, setLoader, digitalKeyboard);
		
		//config main panel
		double[] cols = new double[17];
		for (int i = 0; i < cols.length; i++) {
			if (i % 2 == 0) {
				cols[i] = 1.0 / 9.0;
			} else {
				cols[i] = TableLayout.FILL;
			}
		}
		double[] rows = new double[] {0.2, TableLayout.FILL, 0.2, TableLayout.FILL, 0.2, TableLayout.FILL, 0.2, TableLayout.FILL, 0.2};
		main.setLayout(new TableLayout(cols, rows));
		
		//create letter keys
		letters = new ClickButton[4][];
		for (int i = 0; i < letters.length; i++) {
			letters[i] = new ClickButton[9];
			for (int j = 0; j < letters[i].length; j++) {
				ClickButton cb;
				(cb = factory.createKey(i, j)).addActionListener(actionListener);
				letters[i][j] = cb;
				main.add(cb, (j << 1) + "," + (i << 1));
			}
		}
		
		//register the key listener on backspace once more
		backspace.addActionListener(actionListener);
		
		//additional buttons
		caps.setForeground(Color.red);
		main.add(caps, "0,8");
		main.add(space, "2,8,10,8");
		main.add(set1, "12,8");
		main.add(set2, "14,8");
		main.add(set3, "16,8");
	}
}
