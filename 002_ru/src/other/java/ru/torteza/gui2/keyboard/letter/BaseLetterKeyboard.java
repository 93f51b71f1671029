/*
 * Drives a letter keyboard panel: the constructor gets the control buttons from a factory and
 * wires their listeners, and subclasses fill the letters grid and lay out the panel. setLocale
 * loads control key titles for a locale. init binds a Keyboard description, reads the key mapping
 * once, decides which control keys are enabled and fills the grid from the first layout. Caps and
 * set buttons change the case or layout name and refill the grid. Letter, space, backspace and
 * enter presses become events for every registered listener.
 */
package ru.torteza.gui2.keyboard.letter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeySettings;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.SetConfiguration;
import ru.torteza.gui2.keyboard.loader.SetLoader;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;

public class BaseLetterKeyboard implements GuiKeyboard {

    protected JPanel main;

    /**
     * Assigned by subclass constructors; refreshSet walks it row by row, so it must be set before
     * init.
     */
    protected ClickButton[][] letters;
    protected LabeledClickButton set1, set2, set3, caps, space;
    protected ClickButton enter, backspace;

    /**
     * Shared by letter keys, space, backspace and enter, which it tells apart by event source.
     */
    protected ActionListener actionListener;

    private SetLoader setLoader;
    /**
     * A HashSet, so a listener added twice is registered once and notification order is not fixed.
     */
    private Set<KeyboardListener> listeners;

    private Locale locale;
    private Keyboard keyboard;
    private String currentSetName;
    private KeyboardCase currentCase;
    private SetConfiguration currentSet;

    private GuiKeyboard digitalKeyboard;

    /**
     * Кеш маппинга из файла
     */
    private Map<String,String> keyMapping;

    /**
     * The set buttons start disabled until init checks them against the key mapping.
     */
    public BaseLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
        if(setLoader == null) throw new NullPointerException("SetLoader");
        this.setLoader = setLoader;
        this.digitalKeyboard = digitalKeyboard;

        main = new JPanel();

        actionListener = new LocalActionListener();
        backspace = factory.createBackspace();
        backspace.addActionListener(actionListener);
        enter = factory.createEnter();
        enter.addActionListener(actionListener);
        caps = factory.createCaps();
        caps.addActionListener(new CapsActionListener());

        set1 = factory.createSet1();
        set1.addActionListener(new Set1ActionListener());
        space = factory.createSpace();
        space.addActionListener(actionListener);
        set2 = factory.createSet2();
        set2.addActionListener(new Set2ActionListener());
        set3 = factory.createSet3();
        set3.addActionListener(new Set3ActionListener());

        set1.setEnabled(false);
        set2.setEnabled(false);
        set3.setEnabled(false);

        listeners = new HashSet<KeyboardListener>();
    }

    public void setLocale(Locale locale) {
        // A null locale means the JVM default; an equal locale returns without reloading titles.
        if(locale == null) locale = Locale.getDefault();
        if(!locale.equals(this.locale)) {
            this.locale = locale;

            Map<String, KeySettings> keys = setLoader.readKeySettings(locale);
            // Without settings, titles stay as they were; a missing entry clears that key's text
            // through initButton. Backspace is not retitled.
            if(keys != null){
                initButton(space, keys.get("space"));
                initButton(set1, keys.get("set1"));
                initButton(set2, keys.get("set2"));
                initButton(set3, keys.get("set3"));
                initButton(caps, keys.get("caps"));
                initButton(enter, keys.get("enter"));
            }
        }
    }

    public void init(Keyboard keyboard) {
        // The same instance is a no-op; on the first call a null keyboard also returns here, since
        // the field starts null.
        if(this.keyboard == keyboard) return; //Уже проинициализирована
        this.keyboard = keyboard;

        // The mapping is read once and cached across keyboards; a null result is retried on the
        // next init.
        if(keyMapping == null) {
            keyMapping = setLoader.readKeyMapping();
        }

        // Must run after the mapping is loaded, because it checks mapped set names against the
        // keyboard's layouts.
        setAccessible();

        // Reset first so a keyboard without layout names does not keep the previous layout.
        currentSetName = null;
        if(keyboard.getLayoutNames() != null && !keyboard.getLayoutNames().isEmpty())
            currentSetName = keyboard.getLayoutNames().get(0);

        currentCase = keyboard.getDefaultCase();

        refreshSet();

        if(digitalKeyboard != null)
            digitalKeyboard.init(keyboard);
    }

    public void addKeyboardListener(KeyboardListener l) {
        if(l != null) listeners.add(l);
    }

    public JPanel getPanel() {
        return main;
    }

    /**
     * The layout is reread on every call; the panel is hidden while keys change and is always made
     * visible at the end.
     */
    protected void refreshSet() {
        main.setVisible(false);
        currentSet = setLoader.readLayout(currentSetName);
        if(currentSet != null) {
            for(int i = 0; i < letters.length; i++) {
                ClickButton[] row = letters[i];
                for(int j = 0; j < row.length; j++) {
                    ClickButton cb = row[j];
                    Character ch = currentSet.get(i,j);
                    // Example: a layout char 'q' shows as "q" in Lower case and as "Q" in any
                    // other case.
                    if(ch != null ) {
                        if(currentCase == KeyboardCase.Lower) {
                            cb.setText("" + Character.toLowerCase(ch));
                        } else {
                            cb.setText("" + Character.toUpperCase(ch));
                        }
                    } else {
                        // A cell with no char becomes a blank key that is still enabled; the
                        // action listener ignores presses on blank keys.
                        cb.setText(null);
                    }
                    cb.setEnabled(true);
                }
            }
        } else {
            for(int i = 0; i < letters.length; i++) {
                ClickButton[] row = letters[i];
                for(int j = 0; j < row.length; j++) {
                    ClickButton cb = row[j];
                    cb.setText(null);
                    cb.setEnabled(false);
                }
            }
        }
        main.setVisible(true);
    }
    private void setAccessible() {
        main.setVisible(false);

        // Caps needs change-case permission and a non-digital type; space needs only the
        // non-digital type.
        caps.setEnabled(keyboard.isAllowChangeCase() && keyboard.getType() != KeyboardType.Digital);
        space.setEnabled(keyboard.getType() != KeyboardType.Digital);

        // Set keys are offered only with at least two layouts, each enabled if its mapped name is
        // listed; e.g. with layouts ru and en, a set2 mapped to en is enabled.
        if(keyMapping != null && keyboard.getLayoutNames() != null && keyboard.getLayoutNames().size() > 1) {

            set1.setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set1")));
            set2.setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set2")));
            set3.setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set3")));
        } else {

            set1.setEnabled(false);
            set2.setEnabled(false);
            set3.setEnabled(false);

        }

        main.setVisible(true);
    }

    private class CapsActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Lower flips to Upper and any other case to Lower, then the grid is redrawn.
            if(currentCase == KeyboardCase.Lower)
                currentCase = KeyboardCase.Upper;
            else
                currentCase = KeyboardCase.Lower;
            refreshSet();
        }
    }

    private class Set1ActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // setAccessible enables these buttons only when keyMapping is loaded; a name the
            // loader cannot read blanks the grid.
            currentSetName = keyMapping.get("set1");
            refreshSet();
        }
    }

    private class Set2ActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            currentSetName = keyMapping.get("set2");
            refreshSet();
        }
    }

    private class Set3ActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            currentSetName = keyMapping.get("set3");
            refreshSet();
        }
    }

    private class LocalActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Control keys are matched by identity, so their titles do not affect what is sent;
            // space always sends ' '.
            if(e.getSource() == space) {
                for(KeyboardListener kl : listeners) kl.onKeyPress(' ');
            } else if(e.getSource() == backspace) {
                for(KeyboardListener kl : listeners) kl.onClearLast();
            } else if(e.getSource() == enter) {
                for(KeyboardListener kl : listeners) kl.onEnter();
            } else {
                // Any other source is taken as a letter key and sends the first char of its text,
                // so blank keys send nothing.
                ClickButton cb = (ClickButton)e.getSource();
                if(cb.getText() != null && !cb.getText().isEmpty()) {
                    char ch = cb.getText().charAt(0);
                    for(KeyboardListener kl : listeners) kl.onKeyPress(ch);
                }
            }
        }
    }

    private void initButton(ClickButton cb, KeySettings ks) {
        if(ks != null) {
            cb.setText(ks.getTitle());
        } else {
            cb.setText(null);
        }
    }
}
