/*
 * Offers a choice between two ways of getting a key store, from the server or from a file, and
 * reports the choice to registered listeners. Listeners are added with addListener. Pressing the
 * server button hides the dialog and then calls generateAndUpload on every listener in the order
 * they were added; pressing the file button does the same with loadFromFile. The cancel button
 * only hides the dialog and notifies no listener.
 */
package ru.torteza.configurator;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

/**
 * Each button hides the dialog rather than disposing it, so one instance and its listener list can
 * be shown again.
 */
public class SelectKeyStoreDialog extends JDialog {

    /**
     * Holds listeners in registration order. Duplicates are kept and each copy is called, and
     * nulls are never stored.
     */
    private final List<SelectKeyStoreDialogListener> listeners;

    public SelectKeyStoreDialog(Frame parent, boolean modal) {
        super(parent, modal);

        // Components come first because the DialogUtils hooks attach to cancelButton.
        this.initComponents();
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(this.cancelButton, this);

        // The list is created after initComponents. It is read only from the button handlers,
        // which cannot run before construction finishes.
        this.listeners = new LinkedList<SelectKeyStoreDialogListener>();

        this.pack();
    }

    public void addListener(SelectKeyStoreDialogListener listener) {
        // A null listener is ignored instead of stored, so the notification loops need no null
        // check.
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Initialize NetBeans components.
     */
    private void initComponents() {

        this.titleLabel = new JLabel();
        this.fromFileButton = new JButton();
        this.fromServerButton = new JButton();
        this.cancelButton = new JButton();

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);

        this.titleLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(SelectKeyStoreDialog.class);
        this.titleLabel.setText(resourceMap.getString("SelectKeyStoreDialog.titleLabel.text", new Object[0])); // NOI18N

        this.fromFileButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.fromFileButton.setText(resourceMap.getString("SelectKeyStoreDialog.fromFileButton.text", new Object[0])); // NOI18N
        this.fromFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SelectKeyStoreDialog.this.fromFileButtonActionPerformed(evt);
            }
        });

        this.fromServerButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.fromServerButton.setText(resourceMap.getString("SelectKeyStoreDialog.fromServerButton.text", new Object[0])); // NOI18N
        this.fromServerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SelectKeyStoreDialog.this.fromServerButtonActionPerformed(evt);
            }
        });

        this.cancelButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.cancelButton.setText(resourceMap.getString("SelectKeyStoreDialog.cancelButton.text", new Object[0])); // NOI18N
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                SelectKeyStoreDialog.this.cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // All four components share one column with a preferred width of 450 pixels and grow with
        // it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.fromServerButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                                .addComponent(this.fromFileButton, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                                .addComponent(this.titleLabel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                                .addComponent(this.cancelButton, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE))
                        .addContainerGap()));
        // Top to bottom: title, server button, file button, cancel, with each button 35 pixels
        // tall; the bottom gap absorbs extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.titleLabel)
                        .addGap(18, 18, 18)
                        .addComponent(this.fromServerButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.fromFileButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.cancelButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        this.pack();
    }

    private void fromServerButtonActionPerformed(ActionEvent evt) {
        // Hiding comes first, so the dialog is gone before the listeners start their work. If a
        // listener throws, the listeners after it are not called.
        this.setVisible(false);
        for (SelectKeyStoreDialogListener sksdl : this.listeners) {
            sksdl.generateAndUpload();
        }
    }

    private void fromFileButtonActionPerformed(ActionEvent evt) {
        // Same order as the server choice, but each listener gets loadFromFile.
        this.setVisible(false);
        for (SelectKeyStoreDialogListener sksdl : this.listeners) {
            sksdl.loadFromFile();
        }
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Cancelling leaves every listener unnotified.
        this.setVisible(false);
    }
    private JButton cancelButton;
    private JButton fromFileButton;
    private JButton fromServerButton;
    private JLabel titleLabel;
}
