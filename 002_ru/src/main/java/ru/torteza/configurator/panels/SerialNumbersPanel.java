/*
 * Builds a Swing form for editing device serial numbers: a narrow left box holds save and exit
 * buttons, and a wide right box holds one row per device (validator, printer, modem, first and
 * second monitor, terminal), each with a caption, a text field and a "..." button. The constructor
 * calls initComponents, which creates every component, sets captions and titles from the
 * application's ResourceMap, and then arranges them with nested GroupLayouts. No listeners are
 * attached here. Other code reaches the buttons and fields through the getters to add behaviour
 * and to read or write the serial-number text.
 */
package ru.torteza.configurator.panels;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Each device has three fields: a label, a text field and a "..." button. All of them, and both
 * inner panels, are assigned only in initComponents.
 */
public class SerialNumbersPanel extends JPanel { //NOPMD /*ClassWithoutLogger*/
    private JButton exitButton;
    private JButton firstMonitorSNButton;
    private JLabel firstMonitorSNLabel;
    private JTextField firstMonitorSNTextField;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JButton modemSNButton;
    private JLabel modemSNLabel;
    private JTextField modemSNTextField;
    private JButton printerSNButton;
    private JLabel printerSNLabel;
    private JTextField printerSNTextField;
    private JButton saveButton;
    private JButton secondMonitorSNButton;
    private JLabel secondMonitorSNLabel;
    private JTextField secondMonitorSNTextField;
    private JButton terminalSNButton;
    private JLabel terminalSNLabel;
    private JTextField terminalSNTextField;
    private JButton validatorSNButton;
    private JLabel validatorSNLabel;
    private JTextField validatorSNTextField;

    /**
     * initComponents must run before any getter is used, because every field below is null until
     * it has run.
     */
    public SerialNumbersPanel() {
        initComponents();
    }

    /**
     * Returns the exit button shown at the bottom of the left box; nothing here reacts to its
     * clicks, so the caller must add its own listener.
     */
    public JButton getExitButton() {
        return exitButton;
    }

    /**
     * Returns the save button above the exit button; like every button here it has no action until
     * the caller adds one.
     */
    public JButton getSaveButton() {
        return saveButton;
    }

    /**
     * Returns the "..." button beside the validator field; what it opens or fills in is up to the
     * listener the caller installs.
     */
    public JButton getValidatorSNButton() {
        return validatorSNButton;
    }

    /**
     * The validator field starts empty, since no initial text is set for it, unlike the modem,
     * monitor and terminal fields.
     */
    public JTextField getValidatorSNTextField() {
        return validatorSNTextField;
    }

    public JLabel getValidatorSNLabel() {
        return validatorSNLabel;
    }

    public JButton getFirstMonitorSNButton() {
        return firstMonitorSNButton;
    }

    public JLabel getFirstMonitorSNLabel() {
        return firstMonitorSNLabel;
    }

    public JTextField getFirstMonitorSNTextField() {
        return firstMonitorSNTextField;
    }

    public JButton getModemSNButton() {
        return modemSNButton;
    }

    public JLabel getModemSNLabel() {
        return modemSNLabel;
    }

    public JTextField getModemSNTextField() {
        return modemSNTextField;
    }

    public JButton getPrinterSNButton() {
        return printerSNButton;
    }

    public JLabel getPrinterSNLabel() {
        return printerSNLabel;
    }

    /**
     * The printer field also starts empty and, like the validator field, gets no text from the
     * resource map.
     */
    public JTextField getPrinterSNTextField() {
        return printerSNTextField;
    }

    public JButton getSecondMonitorSNButton() {
        return secondMonitorSNButton;
    }

    public JLabel getSecondMonitorSNLabel() {
        return secondMonitorSNLabel;
    }

    public JTextField getSecondMonitorSNTextField() {
        return secondMonitorSNTextField;
    }

    public JButton getTerminalSNButton() {
        return terminalSNButton;
    }

    public JLabel getTerminalSNLabel() {
        return terminalSNLabel;
    }

    public JTextField getTerminalSNTextField() {
        return terminalSNTextField;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created before any property or layout call, because the layout groups
        // further down refer to these instances.
        jPanel1 = new JPanel();
        saveButton = new JButton();
        exitButton = new JButton();
        jPanel2 = new JPanel();
        validatorSNLabel = new JLabel();
        validatorSNTextField = new JTextField();
        printerSNLabel = new JLabel();
        printerSNTextField = new JTextField();
        printerSNButton = new JButton();
        modemSNLabel = new JLabel();
        modemSNTextField = new JTextField();
        modemSNButton = new JButton();
        validatorSNButton = new JButton();
        firstMonitorSNLabel = new JLabel();
        firstMonitorSNTextField = new JTextField();
        firstMonitorSNButton = new JButton();
        secondMonitorSNLabel = new JLabel();
        secondMonitorSNTextField = new JTextField();
        secondMonitorSNButton = new JButton();
        terminalSNLabel = new JLabel();
        terminalSNTextField = new JTextField();
        terminalSNButton = new JButton();

        // The component names set here and below (NOI18N marks them as not for translation)
        // identify each widget by a stable string, separate from its visible text.
        setName("Form"); // NOI18N

        // Looks up the running application's context and fetches the resource map tied to this
        // class, so every "key.text" or "key.title" string below is read from that class's
        // resources. Captions change by editing resources, not this code.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(SerialNumbersPanel.class);
        jPanel1.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("actions.title"))); // NOI18N
        // 32767 equals Short.MAX_VALUE, so the box may grow without limit in height but not beyond
        // 260 wide. The outer layout at the end pins its width to exactly 252, which lies within
        // these bounds.
        jPanel1.setMaximumSize(new Dimension(260, 32767));
        jPanel1.setMinimumSize(new Dimension(260, 100));
        jPanel1.setName("jPanel1"); // NOI18N

        // deriveFont(15.0F) returns a copy of the button's current font at 15 points, keeping its
        // family and style, so the button text is enlarged without choosing a new typeface.
        saveButton.setFont(saveButton.getFont().deriveFont(15.0F));
        saveButton.setText(resourceMap.getString("saveButtonSN.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N

        exitButton.setFont(exitButton.getFont().deriveFont(15.0F));
        exitButton.setText(resourceMap.getString("exitButtonSN.text")); // NOI18N
        exitButton.setName("exitButton"); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Both buttons share one column between the two container gaps. The preferred width is 216
        // and the maximum is Short.MAX_VALUE, so each stretches to the box's full inner width;
        // TRAILING on the save button has no visible effect while both fill the column.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(exitButton, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
                    .addComponent(saveButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The first gap prefers 405 and may grow without limit, so it soaks up any spare height
        // and the buttons stay at the bottom. Each button is fixed at 35 high (min = pref = max),
        // with save above exit and a related gap between them.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(405, Short.MAX_VALUE)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The right-hand box holding the device rows gets its own titled border from the resource
        // key "snPanel.title".
        jPanel2.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("snPanel.title"))); // NOI18N
        jPanel2.setName("jPanel2"); // NOI18N

        validatorSNLabel.setText(resourceMap.getString("validatorSNLabel.text")); // NOI18N
        validatorSNLabel.setName("validatorSNLabel"); // NOI18N

        validatorSNTextField.setFont(validatorSNTextField.getFont().deriveFont(15.0F));
        validatorSNTextField.setName("validatorSNTextField"); // NOI18N

        // Most captions and several fields are raised to 15 points the same way as the buttons, so
        // text in the right box is larger than the default.
        printerSNLabel.setFont(printerSNLabel.getFont().deriveFont(15.0F));
        printerSNLabel.setText(resourceMap.getString("printerSNLabel.text")); // NOI18N
        printerSNLabel.setName("printerSNLabel"); // NOI18N

        printerSNTextField.setFont(printerSNTextField.getFont().deriveFont(15.0F));
        printerSNTextField.setName("printerSNTextField"); // NOI18N

        // The "..." caption is a literal and does not come from the resource map, so it stays the
        // same whatever the resource language.
        printerSNButton.setText("...");
        printerSNButton.setName("printerSNButton"); // NOI18N

        modemSNLabel.setFont(modemSNLabel.getFont().deriveFont(15.0F));
        modemSNLabel.setText(resourceMap.getString("modemSNLabel.text")); // NOI18N
        modemSNLabel.setName("modemSNLabel"); // NOI18N

        // From here on the modem, first monitor, second monitor and terminal fields get initial
        // text from resource keys. Whatever those keys hold is what the user sees before anything
        // else writes to the field.
        modemSNTextField.setText(resourceMap.getString("modemSNTextField.text")); // NOI18N
        modemSNTextField.setName("modemSNTextField"); // NOI18N

        modemSNButton.setText("...");
        modemSNButton.setName("modemSNButton"); // NOI18N

        validatorSNButton.setText("...");
        validatorSNButton.setName("validatorSNButton"); // NOI18N

        firstMonitorSNLabel.setFont(firstMonitorSNLabel.getFont().deriveFont(15.0F));
        firstMonitorSNLabel.setText(resourceMap.getString("firstMonitorSNLabel.text")); // NOI18N
        firstMonitorSNLabel.setName("firstMonitorSNLabel"); // NOI18N

        firstMonitorSNTextField.setText(resourceMap.getString("firstMonitorSNTextField.text")); // NOI18N
        firstMonitorSNTextField.setName("firstMonitorSNTextField"); // NOI18N

        firstMonitorSNButton.setText("...");
        firstMonitorSNButton.setName("firstMonitorSNButton"); // NOI18N

        secondMonitorSNLabel.setFont(secondMonitorSNLabel.getFont().deriveFont(15.0F));
        secondMonitorSNLabel.setText(resourceMap.getString("secondMonitorSNLabel.text")); // NOI18N
        secondMonitorSNLabel.setName("secondMonitorSNLabel"); // NOI18N

        secondMonitorSNTextField.setText(resourceMap.getString("secondMonitorSNTextField.text")); // NOI18N
        secondMonitorSNTextField.setName("secondMonitorSNTextField"); // NOI18N

        secondMonitorSNButton.setText("...");
        secondMonitorSNButton.setName("secondMonitorSNButton"); // NOI18N

        terminalSNLabel.setFont(terminalSNLabel.getFont().deriveFont(15.0F));
        terminalSNLabel.setText(resourceMap.getString("terminalSNLabel.text")); // NOI18N
        terminalSNLabel.setName("terminalSNLabel"); // NOI18N

        terminalSNTextField.setText(resourceMap.getString("terminalSNTextField.text")); // NOI18N
        terminalSNTextField.setName("terminalSNTextField"); // NOI18N

        terminalSNButton.setText("...");
        terminalSNButton.setName("terminalSNButton"); // NOI18N

        // The layout is bound to jPanel2 and installed on it before groups are defined; both steps
        // are needed because a GroupLayout only arranges the container it was built for.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The horizontal layout is a single column. Each caption sits at the left edge; each
        // field-plus-button pair is a sequence where the field prefers 438 and may grow to
        // Short.MAX_VALUE, while the button keeps its natural width. Example: if the box gains 100
        // pixels of width, every field becomes about 100 pixels wider and the buttons do not move
        // relative to the right edge.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(validatorSNLabel)
                    .addComponent(printerSNLabel)
                    .addComponent(modemSNLabel)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(validatorSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(validatorSNButton))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(modemSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modemSNButton))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(printerSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(printerSNButton))
                    .addComponent(firstMonitorSNLabel)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(firstMonitorSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(firstMonitorSNButton))
                    .addComponent(secondMonitorSNLabel)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(secondMonitorSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(secondMonitorSNButton))
                    .addComponent(terminalSNLabel)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(terminalSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(terminalSNButton)))
                .addContainerGap())
        );
        // The vertical layout stacks each device as caption, related gap, then the field and
        // button side by side, with an unrelated gap before the next device. BASELINE rows line up
        // the field's text with the button's text. The first-monitor pair is aligned on its bottom
        // edges instead. In the second-monitor block the button is set beside the caption and
        // field together, aligned to their bottom, so it ends level with the field's lower edge. A
        // fixed 18-pixel gap precedes the terminal caption. The final container gap prefers 105
        // and may grow, so extra height collects below the last row and the rows stay at the top.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(validatorSNLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(validatorSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(validatorSNButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(printerSNLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(printerSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(printerSNButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(modemSNLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(modemSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(modemSNButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(firstMonitorSNLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(firstMonitorSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(firstMonitorSNButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(secondMonitorSNLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(secondMonitorSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(secondMonitorSNButton))
                .addGap(18, 18, 18)
                .addComponent(terminalSNLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(terminalSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(terminalSNButton))
                .addContainerGap(105, Short.MAX_VALUE))
        );

        // The outer layout places the actions box at a fixed 252 width on the left, then a related
        // gap, then the device box, which takes all remaining width because its maximum is
        // Short.MAX_VALUE.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Both boxes sit in one parallel group, each allowed to grow to Short.MAX_VALUE, so they
        // stretch to the same full height between the top and bottom container gaps. LEADING on
        // each keeps their top edges level, and the bottom-aligned buttons in the left box then
        // end at the same height as the device box.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
}
