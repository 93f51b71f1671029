/*
 * Narrows the factory so the three set keys, space and caps are returned as labelled buttons.
 */
package ru.torteza.gui2.keyboard.letter;

import ru.torteza.gui.components.button.LabeledClickButton;

public interface StandartKeyFactory extends LetterKeyFactory {

    LabeledClickButton createSet1();

    LabeledClickButton createSet2();

    LabeledClickButton createSet3();

    LabeledClickButton createSpace();
    
    LabeledClickButton createCaps();

}
