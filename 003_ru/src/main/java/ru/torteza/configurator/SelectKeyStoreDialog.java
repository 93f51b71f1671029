/*
 * Lets the user choose between two ways of getting a key store and reports the choice to
 * registered listeners. Choosing either option hides the dialog first, then calls
 * generateAndUpload or loadFromFile on every listener in the order they were added. The cancel
 * button only hides the dialog and tells no listener. Listeners must be added with addListener
 * before a choice is made, or they miss it.
 */
package ru.torteza.configurator;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

public class SelectKeyStoreDialog extends JDialog {

    private final List<SelectKeyStoreDialogListener> listeners;

    public SelectKeyStoreDialog(Frame parent, boolean modal) {
        super(parent, modal);

        // Must run before the DialogUtils calls below, because cancelButton is created there.
        initComponents();

        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(cancelButton, this);
        listeners = new LinkedList<>();
        pack();
    }

    /**
     * A null listener is ignored, but duplicates are not. A listener added twice is called twice
     * for each choice.
     */
    public void addListener(SelectKeyStoreDialogListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void initComponents() {

        titleLabel = new JLabel();
        fromFileButton = new JButton();
        fromServerButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        titleLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // All visible texts come from the resource map kept for the SelectKeyStoreDialog class.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(Application.class).getContext().getResourceMap(SelectKeyStoreDialog.class);
        titleLabel.setText(resourceMap.getString("SelectKeyStoreDialog.titleLabel.text", new Object[0])); // NOI18N

        fromFileButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        fromFileButton.setText(resourceMap.getString("SelectKeyStoreDialog.fromFileButton.text", new Object[0])); // NOI18N
        fromFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fromFileButtonActionPerformed(evt);
            }
        });

        fromServerButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        fromServerButton.setText(resourceMap.getString("SelectKeyStoreDialog.fromServerButton.text", new Object[0])); // NOI18N
        fromServerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fromServerButtonActionPerformed(evt);
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        cancelButton.setText(resourceMap.getString("SelectKeyStoreDialog.cancelButton.text", new Object[0])); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // All four components share one column and stretch from a default width of 450 pixels.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(fromServerButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addComponent(fromFileButton, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addComponent(titleLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addComponent(cancelButton, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Top to bottom the order is title, server button, file button, cancel button. Each button
        // is 35 pixels high.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addGap(18, 18, 18)
                .addComponent(fromServerButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fromFileButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * The dialog hides before listeners run, so any window a listener opens appears with this
     * dialog already out of the way.
     */
    private void fromServerButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        // The listener list is being iterated here, so a listener must not call addListener from
        // inside its callback.
        for (SelectKeyStoreDialogListener listener : listeners) {
            listener.generateAndUpload();
        }
    }

    private void fromFileButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        for (SelectKeyStoreDialogListener listener : listeners) {
            listener.loadFromFile();
        }
    }

    /**
     * Hides the dialog without notifying any listener.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    private JButton cancelButton;
    private JButton fromFileButton;
    private JButton fromServerButton;
    private JLabel titleLabel;
}
