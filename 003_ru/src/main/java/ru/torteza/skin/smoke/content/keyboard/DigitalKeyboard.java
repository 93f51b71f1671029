package ru.torteza.skin.smoke.content.keyboard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;

/**
 * Цифровая клавиатура
 */
public final class DigitalKeyboard extends BaseKeyboard {

    /**
     * This holds only the digit buttons. X and C are kept apart, so setKeysEnabled never disables
     * them.
     */
    private List<ClickButton> buttons;
    private Button clearButton;
    private Button extraButton;
    private String extraSymbol = "";
    private String extraIcon = "";    

    /**
     * конструктор
     * 
     * @param parent
     *            родительская панель
     */
    public DigitalKeyboard(Panel parent) {
        super("DigitalKeyboard", parent);
        try {
        	ActionListener al = new ButtonListener();
            buttons = new ArrayList<ClickButton>();
            // Only direct children are scanned. Every ClickButton, including X and C, gets the
            // same listener.
            for (int i = 0; i < rootPanel.getChildCount(); i++) {
                Component item = rootPanel.getChild(i).getWidget();
                String itemName = rootPanel.getChild(i).getName();
                if (item instanceof ClickButton) {
                    ClickButton cb = (ClickButton) item;
                    cb.addActionListener(al);
                    // The layout symbol and icon of the X button are captured once, so init can
                    // restore them when the keyboard has no extra character.
                    if ("numberButtonX".equals(itemName)) {
                        extraButton = (Button) rootPanel.getChild(i);
                        if (extraButton.getWidget() != null) {
                            ClickButton xButton = ((ClickButton)extraButton.getWidget());
                            extraSymbol = xButton.getSymbol();
                            if (xButton.getIcon() != null) {
                                extraIcon = xButton.getIcon().toString();
                            }
                        }
                    } else if ("numberButtonC".equals(itemName)) {
                        clearButton = (Button) rootPanel.getChild(i);
                    } else {
                        buttons.add(cb);
                    }
                }
            }
            // Starting from false makes the later setKeysEnabled(true) differ from the current state,
            // so every digit button is explicitly enabled.
            enabled = false;
            init(new Keyboard(KeyboardType.Digital));
        } catch (Exception e) {
        	ProblemNotifier.notifyError(e);
        }
    }

    /**
     * метод возвращает клавиатуру
     * 
     * @return клавиатура
     */
    private Keyboard getKeyboard() {
        return this.keyboard;
    }

    @Override
    public void setKeysEnabled(boolean enableValue) {
        // Nothing happens when the state is unchanged. This is why the constructor resets enabled
        // first.
        if (enabled != enableValue) {
            for (ClickButton b : buttons) {
                b.setEnabled(enableValue);
            }
            enabled = enableValue;
        }
    }

    /**
     * метод задающий клавиатуру
     * 
     * @param keyboard
     *            клавиатура
     */
    @Override
    public void init(Keyboard keyboard) {
        try {
            this.keyboard = keyboard;

            //клавиатура доступна, если тип не буквенный или среди поддерживаемых раскладок есть dgtl, иначе – недоступна для пользователя
            boolean enable = (keyboard.getType() != KeyboardType.Letter || 
                    (keyboard.getLayoutNames() != null && keyboard.getLayoutNames().contains("dgtl")));
            // Digital type always enables the keyboard. Letter type with layouts ["en"] disables
            // it, and Letter type with ["en", "dgtl"] enables it.
            setKeysEnabled(enable);

            // When the layout has no numberButtonX, extraButton is null here and the exception is
            // reported below.
            if (keyboard.getExtraCharacter() != null && !keyboard.getExtraCharacter().toString().isEmpty()) {
                //в свойствах клавиатуры поле extra character содержит не пустое значение, то его сразу назначить на кнопку,
                extraButton.setProperty("label", keyboard.getExtraCharacter().toString());
                // The icon is cleared so that only the label text shows.
                extraButton.setProperty("icon", "");
            } else if (extraSymbol != null && !extraSymbol.isEmpty()) {
                //Если в свойствах клавиатуры оно пустое, а символ кнопки из компоновки не пустой, то на кнопке показывать этот символ.
                extraButton.setProperty("label", extraSymbol);
                extraButton.setProperty("icon", "");
            } else {
                //Если оба эти поля пустые, то на кнопке остаётся иконка из компоновки
                extraButton.setProperty("label", "");
                // The layout icon is restored, so a label set by an earlier init does not linger.
                extraButton.setProperty("icon", extraIcon);
            }
        } catch (Exception e) {
        	ProblemNotifier.notifyError(e);
        }
    }

    //не используем расскладку
    @Override
    public void setLocale(Locale locale) {
    }

    /**
     * метод регистрация слушателя событий ввода
     * 
     * @param listener
     *            слушатель событий ввода
     */    
    @Override
    public void addKeyboardListener(KeyboardListener listener) {
        if (listener != null) {
            // Null listeners are ignored, and the set drops duplicates.
            listeners.add(listener);
        }       
    }
    
    /**
     * слушатель событий
     * 
     */    
    final class ButtonListener implements ActionListener {
        private DigitalKeyboard owner;
        
        private ButtonListener() {
            this.owner = DigitalKeyboard.this;
        }
        
        //Обработчик событий
        @Override
        public final void actionPerformed(java.awt.event.ActionEvent e) {
            try {
                // The source is matched by identity against the wrapped Swing widget.
                if (owner.clearButton != null && e.getSource() == owner.clearButton.getWidget()) {
                    // Unselecting resets the button's pressed look after the click.
                    owner.clearButton.setSelected(false);
                    for (KeyboardListener listener : owner.listeners) {
                        listener.onClearLast(); //Нажатие кнопки С
                    }
                } else if (owner.extraButton != null && e.getSource() == owner.extraButton.getWidget()) {
                    owner.extraButton.setSelected(false);
                    // With an extra character, X types it. Without one, X clears the whole field.
                    if (owner.keyboard.getExtraCharacter() != null) {
                        for (KeyboardListener listener : owner.listeners) {
                            listener.onKeyPress(owner.keyboard.getExtraCharacter());
                        }
                    } else {
                        for (KeyboardListener listener : owner.listeners) {
                            listener.onClear(); //Нажатие кнопки Х (или очистка поля)
                        }
                    }
                } else {
                    // Any other source is taken to be a digit ClickButton.
                    ClickButton b = (ClickButton) e.getSource();
                    // The "widget" client property links back to the wrapper Button, whose
                    // selection is reset.
                    if (b.getClientProperty("widget") != null) {
                        Button bWidget = (Button) b.getClientProperty("widget");
                        bWidget.setSelected(false);
                    }
                    // Only the first character is sent, so a symbol "12" types '1'. An empty
                    // symbol sends nothing.
                    if (b.getSymbol() != null && !b.getSymbol().isEmpty()) {
                        for (KeyboardListener listener : owner.listeners) {
                            listener.onKeyPress(b.getSymbol().charAt(0)); //Нажатие кнопки цифры
                        }
                    }
                }
            } catch (Exception exception){
                ProblemNotifier.notifyError(exception);
            }
    	}
    }
}
