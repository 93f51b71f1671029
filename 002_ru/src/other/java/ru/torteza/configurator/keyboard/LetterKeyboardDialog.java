/*
 * Shows an on-screen keyboard for building a short string in a read-only text field, using 40
 * character keys plus Caps, clear, backspace, Save and Cancel. Both constructors build the widgets
 * in initComponents and then postInit. postInit creates one key per character of a fixed string
 * and wires the keys to a single shared LocalActionListener. Callers load the start value, title
 * and length limit through init, and register a KeyBoardListener to receive the text when Save is
 * pressed. Until init runs, maxLen is 0, so every key press is rejected.
 */
package ru.torteza.configurator.keyboard;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

/**
 * The superclass only receives the owner and modal flag; every widget and listener of this
 * keyboard is created after that call, in postInit.
 */
public class LetterKeyboardDialog
    extends ScreenKeyboard
{
    /**
     * Characters for the key buttons, one button per char, in grid order: 10 digits, 26 letters
     * and 4 symbols make exactly the 40 cells of keyPanel's 4 by 10 grid.
     */
    private String text;

    private KeyBoardListener keyBoardListener;

    /**
     * Upper bound on the typed text's length, checked only when a character key is pressed; while
     * it is 0, any append is refused because 1 > 0.
     */
    private int maxLen;

    private JButton buttonCaps;
    private JButton buttonX;
    private JButton buttonC;
    private JButton buttonOk;
    private JButton buttonCancel;

    /**
     * Holds only the 40 character keys, not Caps or the action buttons, so Caps recases just
     * these.
     */
    private List<JButton> buttons;

    private JPanel actionPanel;
    private JPanel keyPanel;
    private JLabel titleLabel;
    private JTextField valueTextField;

    public LetterKeyboardDialog(Dialog owner, boolean modal) {
        super(owner,modal);
        postInit();
    }

    public LetterKeyboardDialog(Frame owner, boolean modal) {
        super(owner,modal);
        postInit();
    }

    private void postInit(){
        initComponents();

        // Called after initComponents so it replaces the size that pack() computed there.
        setSize(790, 360);
        setMaximumSize(new Dimension(790, 450));
        text = "0123456789abcdefghijklmnopqrstuvwxyz-.~/";

        buttons = new LinkedList<>();
        // One listener instance serves all character keys and Caps, X and backspace, so its
        // capsPressed flag is shared state for the whole keyboard.
        final ActionListener al = new LocalActionListener();
        for(int i = 0; i < text.length(); i++){
            JButton button = new JButton(""+text.charAt(i));
            button.setFont(valueTextField.getFont());
            button.addActionListener(al);
            // No border and zero margin let a one-character label fit its grid cell, whose size
            // GridLayout derives from the 603 by 213 key panel.
            button.setBorder(null);
            button.setMargin(new Insets(0, 0, 0, 0));
            buttons.add(button);
            keyPanel.add(button);
        }
        buttonCaps=new JButton("Caps");
        buttonCaps.setFont(valueTextField.getFont());
        buttonCaps.addActionListener(al);
        actionPanel.add(buttonCaps);
        buttonX=new JButton("X");
        buttonX.setFont(valueTextField.getFont());
        buttonX.addActionListener(al);
        actionPanel.add(buttonX);
        // The left-arrow caption marks the backspace key.
        buttonC=new JButton("\u2190");
        buttonC.setFont(valueTextField.getFont());
        buttonC.addActionListener(al);
        actionPanel.add(buttonC);
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(LetterKeyboardDialog.class);

        // Save and Cancel get their own listeners instead of al, so their clicks never reach the
        // character-append branch.
        buttonOk= new JButton(resourceMap.getString("KeyBoardPanel.saveButton.text"));
        buttonOk.setFont(valueTextField.getFont());
        buttonOk.addActionListener(new LocalSaveListener());
        buttonOk.setMargin(new Insets(0, 0, 0, 0));
        actionPanel.add(buttonOk);
        buttonCancel= new JButton(resourceMap.getString("KeyBoardPanel.exitButton.text"));
        buttonCancel.setFont(valueTextField.getFont());
        buttonCancel.addActionListener(new LocalExitListener());
        buttonCancel.setMargin(new Insets(0, 0, 0, 0));
        actionPanel.add(buttonCancel);
        DialogUtils.setEscapeAction(this);
    }

    public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
        this.keyBoardListener=keyBoardListener;
    }

    /**
     * The value is shown as given, even if it is longer than maxLen; only later key presses are
     * checked against the limit, while backspace and clear still work.
     */
    public void init(String value,int maxLen,boolean showExtSymbols,String title) {
        valueTextField.setText(value);
        titleLabel.setText(title);
        this.maxLen=maxLen;
    }


    private class LocalActionListener implements ActionListener {

        /**
         * False while keys show lower case; flipped on each Caps press.
         */
        private boolean capsPressed;

        public void actionPerformed(ActionEvent e){

            // Events are told apart by source: backspace, clear and Caps are checked first, and
            // any other source is treated as a character key.
            if(e.getSource()== buttonC){
                // Backspace on an empty field does nothing; otherwise it drops the last char, e.g.
                // "ab1" becomes "ab".
                if(valueTextField.getText().length()>0){
                    valueTextField.setText(valueTextField.getText().substring(0,
                            valueTextField.getText().length()-1));
                }
            } else if(e.getSource()== buttonX){
                valueTextField.setText("");
            } else if(e.getSource()== buttonCaps){
                // Recases every key label; digits and the four symbols are unchanged by case, so
                // only the 26 letters flip.
                if(capsPressed){
                    for(JButton b: buttons)
                        b.setText(b.getText().toLowerCase());
                } else {
                    for(JButton b: buttons)
                        b.setText(b.getText().toUpperCase());
                }
                capsPressed = !capsPressed;
            } else {
                // Appends the key's current label, so after Caps the "a" key appends "A".
                String newVal=valueTextField.getText()+((JButton)e.getSource()).getText();
                // The check is on the result: with maxLen 5, "abcde" plus any key gives length 6
                // and is dropped without feedback.
                if(newVal.length()<=maxLen){
                    valueTextField.setText(newVal);
                }
            }
        }
    }

    private class LocalExitListener implements ActionListener {

            public void actionPerformed(ActionEvent e){
                // Only hides the dialog; the field keeps its text until init sets it again.
                setVisible(false);
            }
        }

    private class LocalSaveListener implements ActionListener {

        public void actionPerformed(ActionEvent e){
            // With a listener set, the dialog is not hidden here and stays visible unless onResult
            // hides it; without one, Save behaves like Cancel.
            if(keyBoardListener!=null)
                keyBoardListener.onResult(valueTextField.getText());
            else
                setVisible(false);
        }
    }


    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        titleLabel = new JLabel();
        valueTextField = new JTextField();
        keyPanel = new JPanel();
        actionPanel = new JPanel();

        // The title-bar close button does nothing, so the dialog is left through its buttons.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        titleLabel.setFont(new Font("Tahoma", 0, 20)); // NOI18N
        titleLabel.setText("Заголовок");

        // Read-only, so the text changes only through the on-screen keys.
        valueTextField.setEditable(false);
        valueTextField.setFont(new Font("Arial", 0, 22)); // NOI18N
        // Placeholder caption and value, replaced when init is called.
        valueTextField.setText("1");

        // 4 rows by 10 columns with 5 px gaps, one cell per character of text.
        keyPanel.setLayout(new GridLayout(4, 10, 5, 5));

        // One column of five cells, filled in order by Caps, X, backspace, Save and Cancel.
        actionPanel.setLayout(new GridLayout(5, 1, 5, 5));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(valueTextField, Alignment.LEADING)
                                        .addComponent(titleLabel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                                .addComponent(keyPanel, GroupLayout.PREFERRED_SIZE, 603, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(titleLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(valueTextField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(keyPanel, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        // Fits the dialog to the layout; postInit then overrides this size with setSize.
        pack();
    }                       

}
