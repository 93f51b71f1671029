/*
 * Shows one fixed-text label, filled from the Swing Application Framework resource map for this
 * class, at the top of the panel with stretchable empty space below it. PresentPanel creates one
 * instance and places it in its content area when the external type is selected.
 */
package ru.torteza.configurator.panels.present;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class ExternalPresentPanel extends javax.swing.JPanel {

    public ExternalPresentPanel() {
        initComponents();
    }


    private void initComponents() {

        infoLabel = new javax.swing.JLabel();

        setName("Form"); // NOI18N

        infoLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        // The resource map is looked up for this class, so the text key is resolved against the
        // resources tied to this panel.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(ExternalPresentPanel.class);
        infoLabel.setText(resourceMap.getString("ExternalPresentPanel.infoLabel.text")); // NOI18N
        infoLabel.setName("infoLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 384, Short.MAX_VALUE)
        );
        // Vertically the label keeps its preferred height at the top. The trailing container gap
        // prefers 262 pixels and may grow to Short.MAX_VALUE, so any extra height goes below the
        // label.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(262, Short.MAX_VALUE))
        );
    }


    private JLabel infoLabel;

}
