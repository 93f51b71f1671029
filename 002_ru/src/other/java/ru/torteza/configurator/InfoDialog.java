/*
 * Shows a short message to the user in a non-resizable window with a close button. The two
 * constructors differ only in the parent type. Both end in postInit, which builds the components,
 * attaches the DialogUtils Escape and close-button hooks, and sizes the window. Callers set the
 * message with setText, which turns it into HTML, and then show the dialog. One instance can be
 * reused by calling setText again.
 */
package ru.torteza.configurator;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.utils.DialogUtils;

/**
 * Окно для текстового сообщения пользователю. Облегчает отображение текстовой
 * информации и добавление HTML форматирования.
 */
public class InfoDialog extends JDialog {

    /**
     * Конструктор.
     */
    public InfoDialog(Dialog parent, boolean isModal) {
        super(parent, isModal);
        postInit();
    }

    /**
     * Конструктор.
     */
    public InfoDialog(Frame parent, boolean isModal) {
        super(parent, isModal);
        postInit();
    }

    /**
     * DialogUtils is called after initComponents because closeButton is null until then.
     */
    private void postInit() {
        this.initComponents();
        // The pack that follows recomputes the size from the layout, so the window ends at the
        // layout's preferred size rather than 450 by 270 pixels.
        this.setSize(450, 270);
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(this.closeButton, this);
        this.pack();
    }

    /**
     * Установить текст.
     */
    public void setText(String text) {
        // The leading <html> tag makes the JLabel render the text as HTML, so setText("a<br>b")
        // shows two lines; a null argument shows the word null.
        this.textLabel.setText("<html>" + text);
    }

    /**
     * Инициализация компонетов NetBeans.
     */
    private void initComponents() {

        this.textLabel = new JLabel();
        this.closeButton = new JButton();
        this.jSeparator1 = new JSeparator();

        // Closing from the frame disposes the window; a later setVisible(true) on the same
        // instance shows it again.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);

        this.textLabel.setFont(new Font("Tahoma", 0, 17)); // NOI18N
        // Placeholder text that setText overwrites.
        this.textLabel.setText("jLabel1");
        // Top alignment keeps a short message at the top of the 187-pixel-high label instead of
        // centred in it.
        this.textLabel.setVerticalAlignment(SwingConstants.TOP);

        this.closeButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(InfoDialog.class);
        // The button caption comes from the key actions.closePortsButton.text in this class's
        // resource map.
        this.closeButton.setText(resourceMap.getString("actions.closePortsButton.text", new Object[0])); // NOI18N

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(this.textLabel, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                                .addComponent(this.closeButton, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(this.jSeparator1, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                        .addContainerGap(10, Short.MAX_VALUE)));
        // The label has a fixed height of 187 pixels, the flexible gap above the separator absorbs
        // spare height, and the button below is 35 pixels tall.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.textLabel, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(this.jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.closeButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));

        this.pack();
    }
    private JButton closeButton;
    private JSeparator jSeparator1;
    private JLabel textLabel;
}
