/*
 * Shows a single label whose text comes from the Swing Application Framework resource map, at the
 * top of the panel above stretchable empty space. PresentPanel keeps one instance and shows it in
 * its content area when the internal type is chosen.
 */
package ru.torteza.configurator.panels.present;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class InternalPresentPanel extends javax.swing.JPanel {

    public InternalPresentPanel() {
        initComponents();
    }


    private void initComponents() {

        infoLabel = new javax.swing.JLabel();

        setName("Form"); // NOI18N

        infoLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(InternalPresentPanel.class);
        infoLabel.setText(resourceMap.getString("NetworkPresentPanel.infoLabel.text")); // NOI18N
        infoLabel.setName("infoLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label prefers 380 pixels of width but may shrink to its default minimum or stretch
        // to Short.MAX_VALUE, so it fills the panel's width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
        );
        // A container gap that prefers 262 pixels and can grow without limit sits under the label,
        // which keeps the label at the top when the panel is taller.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(262, Short.MAX_VALUE))
        );
    }


    private JLabel infoLabel;

}
