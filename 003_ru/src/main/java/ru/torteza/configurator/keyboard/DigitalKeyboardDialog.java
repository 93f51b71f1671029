/*
 * Shows a touch keypad for editing a numeric value. init loads the start text, the limit, the
 * title and whether the two extended keys show; every key, X and C share one LocalActionListener
 * that tells them apart by event source and rewrites the read-only field. OK passes the field text
 * to the KeyBoardListener if one is set, and Cancel hides the dialog without calling it.
 */
package ru.torteza.configurator.keyboard;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

/**
 * On-screen digit keyboard. With extended symbols on, the keys '*' and '#' (USSD codes) are shown
 * too. As with LetterKeyboardDialog, the value field is not editable and the text never grows
 * past the limit given to init.
 */
@SuppressWarnings("serial")
public class DigitalKeyboardDialog extends ScreenKeyboard {
    /**
     * Receives the text on OK; while null, OK just hides the dialog.
     */
    private KeyBoardListener keyBoardListener;
    /**
     * Set only by init; before init it is 0, so no key can add a character because every new text
     * is at least one long.
     */
    private int maxLen;
    /**
     * Held so init can show or hide the '*' and '#' keys.
     */
    private JButton buttonStar;
    private JButton buttonHash;
    /**
     * X clears the field and C removes one character; LocalActionListener checks these two before
     * treating a button as a key.
     */
    private JButton buttonX;
    private JButton buttonC;
    private JLabel titleLabel;
    private JTextField valueTextField;

    public DigitalKeyboardDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        initComponents();
    }

    public DigitalKeyboardDialog(Frame owner, boolean modal) {
        super(owner, modal);
        initComponents();
    }

    @Override
    public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
        this.keyBoardListener = keyBoardListener;
    }

    @Override
    public void init(String value, int maxLen, boolean showExtSymbols, String title) {
        // The start value is not cut to maxLen; if it is longer, keys add nothing and only C and X
        // change it.
        valueTextField.setText(value);
        titleLabel.setText(title);
        this.maxLen = maxLen;
        buttonStar.setVisible(showExtSymbols);
        buttonHash.setVisible(showExtSymbols);
    }

    private class LocalActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String value = valueTextField.getText();
            // C drops the last character; on an empty field it does nothing.
            if (e.getSource() == buttonC) {
                if (value.length() > 0) {
                    valueTextField.setText(value.substring(0, value.length() - 1));
                }
            } else if (e.getSource() == buttonX) {
                valueTextField.setText("");
            } else {
                // Any other button is a key whose label is the character to add: "12" plus key "3"
                // gives "123", kept only if its length is at most maxLen.
                String newVal = value + ((JButton) e.getSource()).getText();
                if (newVal.length() <= maxLen) {
                    valueTextField.setText(newVal);
                }
            }
        }
    }

    private void initComponents() {
        // The window's close button is ignored, so the dialog hides through Cancel, or through OK
        // when no listener is set.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        titleLabel = new JLabel();
        titleLabel.setFont(new java.awt.Font("Tahoma", 0, 20));
        valueTextField = new JTextField();
        valueTextField.setEditable(false);
        valueTextField.setFont(new java.awt.Font("Arial", 0, 22));

        ActionListener al = new LocalActionListener();
        // A 4 by 4 grid for 14 buttons: three full rows of character keys, then X and C in the
        // first two cells of the last row.
        JPanel keyPanel = new JPanel(new GridLayout(4, 4, 5, 5));
        // Each character becomes one key, row by row, so '*' and '#' end the first two rows and
        // "7890" fills the third.
        String keys = "123*456#7890";
        for (int i = 0; i < keys.length(); i++) {
            JButton button = new JButton(String.valueOf(keys.charAt(i)));
            button.setFont(valueTextField.getFont());
            button.addActionListener(al);
            keyPanel.add(button);
            // Keep the two extended keys so init can toggle their visibility.
            if (keys.charAt(i) == '*') {
                buttonStar = button;
            } else if (keys.charAt(i) == '#') {
                buttonHash = button;
            }
        }
        buttonX = new JButton("X");
        // This key shows a left arrow and acts as backspace.
        buttonC = new JButton("\u2190");
        for (JButton button : new JButton[] {buttonX, buttonC}) {
            button.setFont(valueTextField.getFont());
            button.addActionListener(al);
            keyPanel.add(button);
        }

        // OK and Cancel captions come from the application framework's resource map for this
        // class.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(DigitalKeyboardDialog.class);
        JPanel actionPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        JButton buttonOk = new JButton(resourceMap.getString("KeyBoardPanel.saveButton.text"));
        buttonOk.setFont(valueTextField.getFont());
        buttonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // As in LetterKeyboardDialog: the listener decides whether to hide the dialog.
                if (keyBoardListener != null) {
                    keyBoardListener.onResult(valueTextField.getText());
                } else {
                    setVisible(false);
                }
            }
        });
        actionPanel.add(buttonOk);
        JButton buttonCancel = new JButton(resourceMap.getString("KeyBoardPanel.exitButton.text"));
        buttonCancel.setFont(valueTextField.getFont());
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        actionPanel.add(buttonCancel);
        DialogUtils.setEscapeAction(this);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Across: title and field span the width; below them the key grid is fixed at 280 pixels
        // and the OK and Cancel column at 157, with an unrelated gap between.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(titleLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(valueTextField)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(keyPanel, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap());
        // Down: title, a 50-pixel-high field, then key grid and action column side by side, both
        // 213 pixels high.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(valueTextField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(keyPanel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                        .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE))
                .addContainerGap());
        // pack sizes the dialog to this layout once; as it is not resizable, that size stays.
        pack();
    }
}
