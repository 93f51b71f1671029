/*
 * Shows the result of a modem test: an HTML-rendered information text, a signal-level label
 * carrying both text and an icon picked from a numeric level, and a close button. The constructor
 * builds the components through initComponents, then sizes the window, wires the Escape and close
 * actions through DialogUtils, and packs. Callers fill the dialog after construction through
 * setInformation, setSignalLevelText and setSignalLevelIcon. All three work on labels that exist
 * only once initComponents has run. Because pack() runs last, the window ends at the preferred
 * size set in initComponents rather than the size passed to setSize.
 */
package ru.torteza.configurator;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;

import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.system.util.IconLoader;

public class TestModemDialog extends JDialog {

    public TestModemDialog(Frame parent, boolean modal) {
        super(parent, modal);
        postInit();
    }

    private void postInit() {
        initComponents();
        setSize(480, 350);
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(closeButton, this);
        pack();
    }

    public void setInformation(String text) {
        // The "<html>" prefix makes the JLabel render the text as HTML, so long text wraps inside
        // the label's width. Any markup inside text is rendered rather than shown literally.
        textLabel.setText(new StringBuilder("<html>").append(text).toString());
    }

    public void setSignalLevelText(String text) {
        signalLevelLabel.setText(text);
    }

    /**
     * Maps the raw level to one of four icon indexes. A level of 0 or 99 gives 0, 1 gives 1, and 2
     * to 31 gives 2. Every other number, including negatives, 32 to 98 and anything above 99,
     * gives 3. For example, "15" selects signal_2.png. Non-numeric or null input throws
     * NumberFormatException from parseInt.
     */
    public void setSignalLevelIcon(String level) {
        int signalLevel = Integer.parseInt(level);
        int normalizedValue = 0;
        if (signalLevel == 0 || signalLevel == 99) {
            normalizedValue = 0;
        } else if (signalLevel == 1) {
            normalizedValue = 1;
        } else if (signalLevel >= 2 && signalLevel <= 31) {
            normalizedValue = 2;
        } else {
            normalizedValue = 3;
        }
        // The resource path is built from the index, e.g. index 3 gives /icon/x16/signal_3.png.
        signalLevelLabel.setIcon(IconLoader.loadIcon(new StringBuilder("/icon/x16/signal_")
                .append(normalizedValue).append(".png").toString()));
    }

    /**
     * Exposed so callers can attach their own listeners next to the one that hides the dialog.
     */
    public JButton getCloseButton() {
        return closeButton;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        textLabel = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        signalLevelLabel = new javax.swing.JLabel();

        // Closing through the window frame disposes the dialog, while the close button only hides
        // it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new java.awt.Dimension(480, 270));
        setResizable(false);

        textLabel.setFont(new java.awt.Font("Tahoma", 0, 17)); // NOI18N
        textLabel.setText("jLabel2");
        textLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        closeButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        // The button text is read from the application framework's resource map for this class
        // under the key actions.closePortsButton.text. This needs the framework's Application
        // instance to be available when the dialog is built.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(TestModemDialog.class);
        closeButton.setText(resourceMap.getString("actions.closePortsButton.text"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        signalLevelLabel.setFont(new java.awt.Font("Tahoma", 1, 17)); // NOI18N
        signalLevelLabel.setAlignmentY(0.0F);
        signalLevelLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        signalLevelLabel.setMaximumSize(new java.awt.Dimension(68, 24));
        signalLevelLabel.setMinimumSize(new java.awt.Dimension(68, 24));
        signalLevelLabel.setPreferredSize(new java.awt.Dimension(68, 24));
        signalLevelLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally there are three rows: the signal label stretching to the right edge, then
        // the text label (476 wide) and the button (270 wide) centred on each other, then the
        // separator indented by 10.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(signalLevelLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                            .addComponent(textLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 476, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 270, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(jSeparator1)))
                .addContainerGap())
        );
        // From top to bottom: a 4-pixel gap, the 16-high signal label, the text label (preferred
        // height 167 and the only part that can grow), the 2-high separator, and the 35-high
        // button.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addComponent(signalLevelLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(textLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Hides instead of disposing, so the same instance can be shown again with new values.
     */
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    /**
     * All four components are created in initComponents; they are null before it runs.
     */
    private javax.swing.JButton closeButton;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel signalLevelLabel;
    private javax.swing.JLabel textLabel;
}
