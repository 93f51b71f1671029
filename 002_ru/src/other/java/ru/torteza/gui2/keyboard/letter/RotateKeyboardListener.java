package ru.torteza.gui2.keyboard.letter;

import java.util.List;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.KeyboardAdapter;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * Передает нажатия клавиш в модель, по Enter переводит фокус на следующий input
 * или нажимает кнопку перехода после последнего
 */
public class RotateKeyboardListener extends KeyboardAdapter {

    /**
     * While no model is set, key presses and clears are dropped.
     */
    private InputFieldModel model;
    private List<InputComponent> components;
    private InputComponent activeComponent;

    private ClickButton nextButton;

    public RotateKeyboardListener(){
    }

    /**
     *
     * @param nextButton Кнопка перехода к следуещему экрану
     */
    public RotateKeyboardListener(ClickButton nextButton){
        this.nextButton = nextButton;
    }

    public void setModel(InputFieldModel model) {
        this.model = model;
    }

    /**
     *
     * @param components Список всех input-ов экрана ввода
     */
    public void setComponents(List<InputComponent> components) {
        this.components = components;
    }

    /**
     *
     * @param activeComponent Выделенный input на экране
     */
    public void setActiveComponent(InputComponent activeComponent) {
        this.activeComponent = activeComponent;
    }

    @Override
    public void onKeyPress(char key) {
        if(model != null) model.add(key);
    }

    @Override
    public void onClear() {
        if(model != null) model.clear();
    }

    @Override
    public void onClearLast() {
        if(model != null) model.clearLast();
    }

    /**
     * Enter clicks nextButton only if it exists, is enabled and the active input is the last one.
     * Otherwise focus moves to the next input and wraps from last to first. An active input not in
     * the list gives index -1, so focus goes to the first input. components must be set and not
     * empty.
     */
    @Override
    public void onEnter() {
        if(nextButton != null
                && nextButton.isEnabled()
                && components.indexOf(activeComponent) >= components.size()-1) {
            nextButton.doClick();
        } else {
            components.get((components.indexOf(activeComponent)+1) % components.size()).getFocus();
        }
    }
}
