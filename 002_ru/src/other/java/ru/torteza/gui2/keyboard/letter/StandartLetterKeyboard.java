/*
 * Lays out the letter keyboard as three staggered rows of 12, 11 and 11 keys, with backspace, a
 * tall enter key, and a bottom strip holding caps, the set keys and space.
 */
package ru.torteza.gui2.keyboard.letter;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;

public class StandartLetterKeyboard extends BaseLetterKeyboard {

    private JPanel bottom;

    public StandartLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
        super(factory, setLoader, digitalKeyboard);

        double[] cols = new double[51];
        // 26 even columns of 1/26 use the whole width, leaving the 25 odd fill columns as spacers
        // with no width; rows do the same with four quarters.
        for(int i = 0; i < cols.length; i++) {
            if(i % 2 == 0) {
                cols[i] = 1.0/26.0;
            } else {
                cols[i] = -1;
            }
        }

        double[] rows = new double[] { 0.25, -1, 0.25, -1, 0.25, -1, 0.25 };

        main.setLayout(new TableLayout(cols, rows));

        letters = new ClickButton[3][];
        letters[0] = new ClickButton[12];
        letters[1] = new ClickButton[11];
        letters[2] = new ClickButton[11];

        for(int j = 0; j < letters[0].length; j++) {
            ClickButton cb = factory.createKey(0, j);
            cb.addActionListener(actionListener);
            letters[0][j] = cb;
            // Each key spans columns j*4 to j*4+2, two unit cells and the gap between; the last of
            // the 12 top keys ends at column 46.
            main.add(cb, "" + (j * 4) + ",0," + (j * 4 + 2) + ",0");
        }
        for(int j = 0; j < letters[1].length; j++) {
            ClickButton cb = factory.createKey(1, j);
            cb.addActionListener(actionListener);
            letters[1][j] = cb;
            // The middle row is shifted two columns, half a key, so key 0 covers 2 to 4 and key 10
            // ends at 44.
            main.add(cb, "" + (j * 4 + 2) + ",2," + (j * 4 + 4) + ",2");
        }
        for(int j = 0; j < letters[2].length; j++) {
            ClickButton cb = factory.createKey(2, j);
            cb.addActionListener(actionListener);
            letters[2][j] = cb;
            main.add(cb, "" + (j * 4) + ",4," + (j * 4 + 2) + ",4");
        }

        main.add(backspace,"48,0,50,0");
        // Enter spans columns 46 to 50 and rows 2 to 4, beside the middle and bottom letter rows.
        main.add(enter, "46,2,50,4");

        bottom = new JPanel();
        bottom.setOpaque(false);
        // The strip's five columns take fixed widths from Scaler.x, with the middle one, holding
        // space, the widest.
        bottom.setLayout(
                new TableLayout(
                        new double[] { Scaler.x(126), Scaler.x(126), Scaler.x(439),  Scaler.x(126), Scaler.x(126) },
                        new double[] { -1 }
                )
        );
        main.add(bottom, "0,6,50,6");

        caps.setForeground(Color.red);

        bottom.add(caps, "0,0");
        bottom.add(set1, "1,0");
        bottom.add(space, "2,0");
        bottom.add(set2, "3,0");
        bottom.add(set3, "4,0");
    }
}
