/*
 * A fixed-size dialog that shows one block of text above a separator, with a close button below.
 * Both constructors call postInit, which builds the layout and registers Escape and the button
 * with DialogUtils as ways to close. Callers put the message in with setText and then make the
 * dialog visible.
 */
package ru.torteza.configurator;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

public class InfoDialog extends JDialog {

    private JButton closeButton;
    private JSeparator jSeparator1;
    private JLabel textLabel;

    public InfoDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        postInit();
    }

    public InfoDialog(Frame parent, boolean modal) {
        super(parent, modal);
        postInit();
    }

    /**
     * pack runs last, so the final size comes from the layout's size hints rather than the 450 by
     * 270 set just before.
     */
    private void postInit() {
        initComponents();
        setSize(450, 270);
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(closeButton, this);
        pack();
    }

    public void setText(String text) {
        // The "<html>" prefix makes JLabel render the text as HTML. Long messages then wrap within
        // the label's width, and any markup in the text is interpreted rather than shown as
        // written.
        textLabel.setText("<html>" + text);
    }

    private void initComponents() {
        textLabel = new JLabel();
        closeButton = new JButton();
        jSeparator1 = new JSeparator();

        // Closing disposes the dialog. A holder that keeps a reference can still show it again,
        // since Swing makes a disposed window displayable again on setVisible(true).
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        textLabel.setFont(new java.awt.Font("Tahoma", 0, 17)); // NOI18N
        textLabel.setText("jLabel1");
        textLabel.setVerticalAlignment(SwingConstants.TOP);

        closeButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(InfoDialog.class);
        // The button label comes from the key actions.closePortsButton.text in the resource map
        // kept for InfoDialog.
        closeButton.setText(resourceMap.getString("actions.closePortsButton.text", new Object[0])); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label and the button share one centred column. The label stretches with the width
        // and the button stays 270 pixels wide. The separator sits on its own row with a 10-pixel
        // left gap.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(textLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 270, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                .addContainerGap(10, Short.MAX_VALUE))
        );
        // The label is held at 187 pixels high, and the flexible gap under it takes up any extra
        // height above the separator. The button is 35 pixels high.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 187, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

}
