/*
 * Shows a fixed-size on-screen keyboard dialog for building a short text value by clicking keys.
 * postInit creates one button per character of a 40-character set in a 4-by-10 grid, plus Caps,
 * clear, backspace, Save and Cancel buttons in a side column. Callers use init to load the
 * starting value, title and length limit, and setKeyBoardListener to receive the result. The
 * character keys and the three editing buttons share one LocalActionListener, which edits the
 * read-only value field and keeps the caps state. Save hands the field text to the listener, or
 * hides the dialog when none is set; Cancel hides it.
 */
package ru.torteza.configurator.keyboard;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

@SuppressWarnings("serial")
public class LetterKeyboardDialog extends ScreenKeyboard {
    /**
     * Characters that each get one key button, in grid order; its 40 characters exactly fill the
     * 4-by-10 keyPanel grid built in initComponents.
     */
    private String        text;
    /**
     * Receives the field text when Save is pressed; while it is null, Save only hides the dialog.
     */
    private KeyBoardListener keyBoardListener;
    /**
     * Longest value the character keys may build. It stays 0 until init runs, so before then every
     * character key press is rejected, while backspace and clear still work.
     */
    private int           maxLen;
    private JButton       buttonCaps;
    private JButton       buttonX;
    private JButton       buttonC;
    private JButton       buttonOk;
    private JButton       buttonCancel;
    /**
     * Character key buttons in creation order, kept so the Caps toggle can re-case their labels.
     */
    private List<JButton> buttons;
    private JPanel        actionPanel;
    private JPanel        keyPanel;
    private JLabel        titleLabel;
    private JTextField    valueTextField;

    /**
     * Both constructors pass the owner to ScreenKeyboard and then build the same content through
     * postInit.
     */
    public LetterKeyboardDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        postInit();
    }

    public LetterKeyboardDialog(Frame owner, boolean modal) {
        super(owner, modal);
        postInit();
    }

    /**
     * Runs initComponents first because it creates keyPanel, actionPanel and valueTextField, which
     * every later step uses; the fixed size set next replaces the size that pack chose.
     */
    private void postInit() {
        initComponents();
        setSize(790, 360);
        setMaximumSize(new Dimension(790, 450));
        text = "0123456789abcdefghijklmnopqrstuvwxyz-.~/";
        buttons = new LinkedList<JButton>();
        // One listener instance serves all character keys and the Caps, clear and backspace
        // buttons, so its caps flag is a single state shared by all of them.
        ActionListener al = new LocalActionListener();
        JButton button;
        for (int i = 0; i < text.length(); i++) {
            // A key's label is also the text appended when it is pressed, so relabelling a key
            // changes the character it types.
            button = new JButton(text.charAt(i) + "");
            button.setFont(valueTextField.getFont());
            button.addActionListener(al);
            // With no border and zero margins, the whole grid cell is left for the character
            // label.
            button.setBorder(null);
            button.setMargin(new Insets(0, 0, 0, 0));
            buttons.add(button);
            keyPanel.add(button);
        }
        buttonCaps = new JButton("Caps");
        buttonCaps.setFont(valueTextField.getFont());
        buttonCaps.addActionListener(al);
        actionPanel.add(buttonCaps);
        buttonX = new JButton("X");
        buttonX.setFont(valueTextField.getFont());
        buttonX.addActionListener(al);
        actionPanel.add(buttonX);
        // The arrow label marks the backspace key; X clears the whole value.
        buttonC = new JButton("\u2190");
        buttonC.setFont(valueTextField.getFont());
        buttonC.addActionListener(al);
        actionPanel.add(buttonC);
        // The Save and Cancel labels come from this class's resource map, under the KeyBoardPanel
        // keys.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(LetterKeyboardDialog.class);
        buttonOk = new JButton(resourceMap.getString("KeyBoardPanel.saveButton.text"));
        buttonOk.setFont(valueTextField.getFont());
        // Save and Cancel get their own listeners, so LocalActionListener never receives their
        // events.
        buttonOk.addActionListener(new LocalSaveListener());
        buttonOk.setMargin(new Insets(0, 0, 0, 0));
        actionPanel.add(buttonOk);
        buttonCancel = new JButton(resourceMap.getString("KeyBoardPanel.exitButton.text"));
        buttonCancel.setFont(valueTextField.getFont());
        buttonCancel.addActionListener(new LocalExitListener());
        buttonCancel.setMargin(new Insets(0, 0, 0, 0));
        actionPanel.add(buttonCancel);
        DialogUtils.setEscapeAction(this);
    }

    @Override
    public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
        this.keyBoardListener = keyBoardListener;
    }

    @Override
    public void init(String value, int maxLen, boolean showExtSymbols, String title) {
        valueTextField.setText(value);
        titleLabel.setText(title);
        this.maxLen = maxLen;
    }

    /**
     * Tells the editing buttons apart by comparing the event source with each of them; any other
     * source is treated as a character key.
     */
    private class LocalActionListener implements ActionListener {
        /**
         * Starts false, matching the lower-case labels made from text.
         */
        private boolean capsPressed;

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == buttonC) {
                if (valueTextField.getText().length() > 0) {
                    // Backspace drops the last character; on an empty field it does nothing.
                    valueTextField.setText(valueTextField.getText().substring(0, valueTextField.getText().length() - 1));
                }
            } else if (e.getSource() == buttonX) {
                valueTextField.setText("");
            } else if (e.getSource() == buttonCaps) {
                // First press turns "a" into "A", the next turns it back; digits and the symbols
                // -.~/ are unchanged by case conversion.
                if (capsPressed) {
                    for (JButton button : buttons) {
                        button.setText(button.getText().toLowerCase());
                    }
                } else {
                    for (JButton button : buttons) {
                        button.setText(button.getText().toUpperCase());
                    }
                }
                capsPressed = !capsPressed;
            } else {
                // Example: field "ab", maxLen 3, key "c" gives "abc" and is accepted; a further
                // "d" would give length 4 and is ignored.
                String newVal = valueTextField.getText() + ((JButton) e.getSource()).getText();
                if (newVal.length() <= maxLen) {
                    valueTextField.setText(newVal);
                }
            }
        }
    }

    /**
     * Hides the dialog without passing the text to keyBoardListener.
     */
    private class LocalExitListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    }

    /**
     * With a listener set, Save passes it the text and leaves the dialog visible; without one, it
     * hides the dialog and the text is not reported.
     */
    private class LocalSaveListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (keyBoardListener != null) {
                keyBoardListener.onResult(valueTextField.getText());
            } else {
                setVisible(false);
            }
        }
    }

    /**
     * Creates the title label, the value field and the two empty panels and lays them out;
     * postInit fills the panels afterwards.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        titleLabel = new JLabel();
        valueTextField = new JTextField();
        keyPanel = new JPanel();
        actionPanel = new JPanel();

        // The window close box does not hide the dialog; Cancel does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        titleLabel.setFont(new java.awt.Font("Tahoma", 0, 20));
        // init overwrites this title text.
        titleLabel.setText("\u0417\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a");

        // Read-only, so the value changes only through the on-screen keys, where maxLen is
        // enforced.
        valueTextField.setEditable(false);
        valueTextField.setFont(new java.awt.Font("Arial", 0, 22));
        valueTextField.setText("1");

        // Four rows of ten for the 40 character keys, with 5-pixel gaps.
        keyPanel.setLayout(new java.awt.GridLayout(4, 10, 5, 5));

        // One column of five rows for Caps, X, backspace, Save and Cancel, in the order postInit
        // adds them.
        actionPanel.setLayout(new java.awt.GridLayout(5, 1, 5, 5));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // keyPanel (603 wide) and actionPanel (157 wide) sit side by side under the full-width
        // title and value field.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(valueTextField, GroupLayout.Alignment.LEADING)
                                        .addComponent(titleLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(
                                                GroupLayout.Alignment.LEADING,
                                                layout.createSequentialGroup()
                                                        .addComponent(keyPanel, GroupLayout.PREFERRED_SIZE, 603, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap()));
        // Top to bottom: title, the 50-high value field, then both panels at 213 high.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(titleLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(valueTextField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(keyPanel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap()));

        // pack sizes the dialog here, but postInit then sets 790 by 360 over it.
        pack();
    }

}
