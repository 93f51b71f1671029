/*
 * Supplies the buttons of a letter keyboard: one letter key per grid cell, addressed by row and
 * column, plus the fixed control keys.
 */
package ru.torteza.gui2.keyboard.letter;

import ru.torteza.gui.components.button.ClickButton;

public interface LetterKeyFactory {

    ClickButton createKey(int row, int column);

    ClickButton createSpace();

    ClickButton createCaps();

    ClickButton createBackspace();

    ClickButton createEnter();

    ClickButton createSet1();

    ClickButton createSet2();

    ClickButton createSet3();

}
