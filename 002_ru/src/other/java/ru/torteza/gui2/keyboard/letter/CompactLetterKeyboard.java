/*
 * Lays out the letter keyboard as four rows of nine keys, with caps, a wide space bar and three
 * set keys on a fifth row.
 */
package ru.torteza.gui2.keyboard.letter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;

public class CompactLetterKeyboard extends BaseLetterKeyboard{

    public CompactLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
        super(factory, setLoader, digitalKeyboard);

        double[] cols = new double[17];
        // Even columns hold keys, each a ninth of the width; odd columns are fill gaps, which get
        // no width because the nine ninths use it all.
        for(int i = 0; i < cols.length; i++) {
            if(i % 2 == 0) {
                cols[i] = 1.0/9.0;
            } else {
                cols[i] = -1;
            }
        }

        double[] rows = new double[] { 0.2, -1, 0.2, -1, 0.2, -1, 0.2, -1, 0.2 };

        main.setLayout(new TableLayout(cols, rows));

        letters = new ClickButton[4][];
        for(int j = 0; j < 4; j++) {
            letters[j] = new ClickButton[9];
            for(int k = 0; k < letters[j].length; k++) {
                ClickButton cb = factory.createKey(j, k);
                cb.addActionListener(actionListener);
                letters[j][k] = cb;
                // Key k of row j sits in column 2k, row 2j; for example, row 1, key 3 goes to cell
                // "6,2".
                main.add(cb, "" + (k * 2) + "," + (j * 2));
            }
        }

        backspace.addActionListener(actionListener);
        caps.setForeground(Color.red);
        main.add(caps, "0,8");
        // Space spans even columns 2 through 10, five key widths.
        main.add(space, "2,8,10,8");
        main.add(set1, "12,8");
        main.add(set2, "14,8");
        main.add(set3, "16,8");
    }
}
